/*
 * Replays a recorded touch track inside a layout: a SurfaceView shows a background screen frame
 * with the replayed touches drawn over it, driven by play, step, seek and speed controls.
 * openWithPlaylist hands the database, track and optional playlist to loadPlaylist, which regroups
 * the entries, computes each entry's frame time, delta image and start offset, and then creates
 * the TouchReplayRenderer. selectIndex turns an index into a range currentIndex..nextIndex,
 * decodes its frame through updateFrames and loadFrame, sizes the overlay and sets the on-screen
 * text. While running, redraw reposts playTick on the main Handler every 80 ms, and playTick
 * advances to the next range when the renderer finishes and moves the seek bar. The views found in
 * onFinishInflate must exist before open is called, because loading writes the total time into
 * them.
 */
package com.x0.strai.frep;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class TrackAnimView extends RelativeLayout
implements SurfaceHolder.Callback,
View.OnClickListener,
View.OnTouchListener,
SeekBar.OnSeekBarChangeListener {

    /**
     * Supplies the playlist, the cached bitmaps and the stored images. Each database read is
     * bracketed by openWritable(500) and clearBusy, and it is skipped when openWritable fails.
     */
    FingerDatabase cache; // image source to use
    FunctionInfo track; // track to replay
    PlaybackList playlist; // preset playlist
    long sessionStart;

    int currentIndex; // playlist index currently on screen
    int nextIndex; // last playlist index replayed together with currentIndex
    int iconResource; // cached item asset for easy use
    int iconBackground; // cached item asset for easy use
    int iconMode; // -2 = app icon, -3 = crop icon, else a drawable resource
    String iconPackage;
    String iconName;
    /**
     * loadedStart and loadedEnd hold the base/delta pair last passed to updateFrames, so
     * selectIndex decodes again only when the pair changes.
     */
    long loadedStart; // cached item start time
    long loadedEnd; // cached item end time

    int rotation; // screen rotation, in Surface.ROTATION_x
    /**
     * When running is false, a true playing means the current range's touches are drawn complete
     * and the play button shows the stop icon. The next press then rewinds instead of starting.
     */
    boolean playing;
    boolean running; // drawFrames() will compute new frames

    /**
     * A frame may be stored at a reduced size, with its scale field giving the factor back to full
     * size. The overlay is allocated at width and height times that scale.
     */
    ScaledBitmap frame; // decoded frame, blit to screen
    ScaledBitmap overlayFrame; // touches drawn over the frame
    BitmapFactory.Options decodeOptions;
    Matrix frameMatrix; // transforms frame to screen
    Matrix overlayMatrix;
    Paint paint;
    TouchReplayRenderer player;

    TextView titleView;
    TextView summaryView;
    RelativeLayout iconLayout;
    ImageButton backButton;
    ImageButton playButton;
    ImageButton forwardButton;
    SurfaceView surfaceView;

    /**
     * The icon button cycles this through 1, 2, 3, 5 and 10. It is passed to the renderer and
     * divides the seek offset.
     */
    int speedMultiplier = 1;
    private TextView playHint;
    private TextView totalTimeText;
    private TextView progressText;
    private ImageView iconView;
    private ImageButton iconButton;
    private SeekBar seekBar;

    private boolean ready = false; // inflated, ready to run
    /**
     * Remembered so that onDraw repeats the last redraw's choice between advancing and retaining
     * the overlay.
     */
    private boolean drawFlag = false; // underlay flag of the last redraw
    CharSequence baseTitle = "";
    CharSequence summaryText = "";
    CharSequence allTitle = "";

    Point drawOffset = new Point();
    /**
     * The size that the renderer returns for the overlay it drew. It is set to null whenever the
     * range changes, so the next render starts without an old size.
     */
    Point frameSize = null;
    private boolean trackingTouch = false;
    /**
     * Set while playTick moves the seek bar, so onProgressChanged does not treat that change as a
     * user seek.
     */
    private boolean updatingProgress = false;

    long lastClickTime = 0; // debounces button input
    /**
     * Counts the transparent clears done since the last surfaceChanged. Only the first five
     * redraws clear the canvas.
     */
    int clearCount = 0;

    Handler handler = new Handler();
    long lastTickTime = -1;
    long[] itemtimes; // frame time per playlist entry
    long[] itemholds; // delta frame time per playlist entry
    long[] itemabstimes; // start offset of each playlist entry in ms

    OnClickListener closeListener;

    public TrackAnimView(Context context) {
        super(context);
        init();
    }

    public TrackAnimView(Context c, AttributeSet attrs) {
        super(c, attrs);
        init();
    }

    private void init() {
        track = null;
        sessionStart = 0;

        // Both indices start at -99, which no selection can produce. The first selectIndex call
        // therefore never takes its early return.
        nextIndex = -99;
        currentIndex = -99;

        iconBackground = 0;
        iconResource = 0;
        iconMode = 0;
        loadedEnd = -1;
        loadedStart = -1;

        rotation = 0;
        frameMatrix = null;
        overlayMatrix = null;
        // Filtering smooths the bitmaps when fitMatrix scales them onto the surface.
        paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        closeListener = null;

        playing = false;
        running = false;
        decodeOptions = new BitmapFactory.Options();
        // The fallback background resource is decoded at its pixel size without density scaling,
        // before updateFrames stretches it to drawOffset.
        decodeOptions.inScaled = false;

        itemtimes = null;
        itemholds = null;
        itemabstimes = null;
        progress_p = 0;
    }


    // fit bm onto screen
    private Matrix buildMatrix(ScaledBitmap bm) {
        // The one frameMatrix is reused and refitted on every call. surfaceChanged nulls it so
        // that a new matrix is built for the new surface size.
        if (frameMatrix == null) {
            frameMatrix = new Matrix();
        }
        if (bm != null) {
            fitMatrix(frameMatrix,
                      bm.getWidth(), bm.getHeight());
        }

        return frameMatrix;
    }

    // load and decode an image, using the bitmap cache
    private ScaledBitmap loadFrame(ImageStore.Entry e, long timestamp) {
        // With no entry to fill, nothing is read.
        if (e == null) {
            return null;
        }

        // Decoded frames are cached under a "trk_" key built from the timestamp, so every entry
        // sharing a timestamp reuses one bitmap.
        String k = buildTimeKey(timestamp);
        ScaledBitmap bmp = cache.getCachedBitmap(k);
        if (bmp == null) {
            // On a cache miss, the image row is read into e and decoded while the database is
            // held. The database is released before the result is cached. If openWritable fails,
            // null is returned without reading.
            if (cache.openWritable(500)) {
                if (cache.readImageRow(e, timestamp)) {
                    bmp = FingerDatabase.decodeFull(e);
                }
                cache.clearBusy();

                if (bmp != null) {
                    cache.putBitmap(k, bmp);
                }
            }
        } else {
            // A cache hit still reads the image info into e, so callers such as updateFrames see
            // the entry's rect and base reference either way.
            cache.readImageInfo(e, timestamp);
        }

        return bmp;
    }

    private String buildNamedKey(String imagepath) {
        return FingerDatabase.makeNamedImageKey(
            "trk_" + imagepath, 0, 0);
    }

    /**
     * Selects the playlist entry at desiredindex, skipping entries that are not replayed.
     * Index -1 selects the whole track.
     */
    private void selectIndex(int desiredindex, boolean forward) {
        selectIndex(desiredindex, forward, true);
    }

    /**
     * Index rules, with a playlist of five entries: di below -1 wraps to the last entry (4), and
     * di of 5 or more selects -1, the whole track. Stepping back from 0 therefore gives -1, and
     * from -1 it gives 4. Stepping forward past 4 gives -1, and from -1 (nextIndex -1) it gives 0.
     * After an index is chosen, nextIndex extends it over a snapshot or a run of follow-up events.
     */
    private void selectIndex(int di, boolean forward, boolean updateprogress) {
        int c = -1;
        int n = -1;
        boolean skipIgnore = false;
        SequenceEvent i = null;  // selected event
        SequenceEvent in = null; // look-ahead event

        if (playlist != null && playlist.size() > 0) {

            c = di;
            // Any index below -1, such as the -2 reached by stepping back from the whole track,
            // wraps to the last entry.
            if (c < -1) {
                c = playlist.size() - 1;
            } // fix to last item

            if (playlist.size() <= c) {
                c = -1;
            }
            // skip ahead until the next actual event
            if (c >= 0 && playlist.size() > c) {
                i = playlist.elementAt(c);
                // Record entries that are not basic, and section entries of type 8, are passed
                // over in the step direction. Running off either end selects the whole track
                // instead.
                while (true) {
                    if ((i.isRecord() && !i.isBasic()) ||
                        (i.isSectionType() && i.section != null && i.section.type == 8)) {
                        c += (forward) ? 1 : -1;
                        if (c < 0 || c >= playlist.size()) {
                            c = -1; // bail
                            break;
                        }

                        i = playlist.elementAt(c);
                    } else {
                        break;
                    }
                }
            }
            else {
                i = null;
            }


            // when going back onto a snapshot end, step onto the preceding start control
            if (!forward && i != null && i.isBasic() && c > 0) {
                SequenceEvent p = playlist.elementAt(c -1);
                if (p != null && p.isSectionType() && p.section != null &&
                    p.section.type == 0) {
                    i = p;
                    c--;
                }
            }


            // A type-0 section followed by basic entries widens nextIndex up to the next entry of
            // type 0 or 3, or to the last entry. skipIgnore then forces the app-icon display
            // below.
            if (c < playlist.size() -1 && i != null && i.isSectionType() &&
                i.section != null && i.section.type == 0) {

                n = c+1;
                in = playlist.elementAt(n);
                if (in.isBasic()) {
                    // extend to the end of the snapshot
                    while (in.type != 0 &&
                           in.type != 3) {
                        n++;
                        if (n >= playlist.size()) {
                            n = playlist.size() -1;
                            break;
                        }
                        in = playlist.elementAt(n);
                    }
                    skipIgnore = true;
                }
                else {
                    n = c;
                }
                i = in;

            } else if (c < playlist.size() -1 && i != null &&
                       i.type == 1) {
                n = c+1;
                while (true) {
                    in = playlist.elementAt(n);
                    if (in.type == 2) {
                        n++;
                        if (n >= playlist.size()) {
                            n = playlist.size() -1;   // last event
                            break;
                        }
                    }
                    else {
                        break;
                    }
                }
                i = in;
            } else {
                n = c;
            }
        }

        // An unchanged range keeps its frame, overlay and text.
        if (c == currentIndex && n == nextIndex) {
            return; // cheap escape
        }

        // Entering or leaving the whole-track view drops the last render size.
        if (c == -1 || currentIndex == -1) {
            frameSize = null;
        }

        if (playlist != null && c >= 0 && c < playlist.size()) {
            // i is reloaded from c here, so the icon and summary below describe the first entry of
            // the range, not the look-ahead entry.
            i = playlist.elementAt(c);
            if (i != null) {
                if (!i.isRecord() && skipIgnore != true) {
                    iconMode = i.getIconRes();
                    iconResource = (track.hasFlag100000()) ? i.getDuration() : 0;
                }
                else {
                    iconMode = -2;
                    iconResource = ((track.hasFlag100000())) ?
                        R.drawable.ic_play : 0;
                }

                iconBackground = (i.isLocked()) ?
                    R.drawable.sel_flatblack_round : 0;
                // A locked entry with no icon resource gets the wait icon on its dark round
                // background.
                iconResource = (iconBackground > 0 && iconResource == 0) ?
                    R.drawable.ic_edit_wait : iconResource;
                if (i.section != null) {
                    iconName = i.section.cls;
                    iconPackage = i.section.pkg;
                }
            }
        }

        // The whole track shows the track's own base frame with no delta, and the app icon of its
        // package and class.
        if (c == -1) {
            long startfrom = (track.modified > 0) ? track.modified : -1;
            updateFrames(startfrom, -1, null);
            iconMode = -2;
            iconBackground = 0;
            iconResource = 0;

            iconName = track.className;
            iconPackage = track.packageName;
            loadedStart = startfrom;
            loadedEnd = -1;
            if (overlayFrame != null) {
                overlayFrame.eraseColor(0);
            }
            n = -1;
        }
        else {
            // Neighbouring entries that share the same base/delta pair reuse the current frame and
            // overlay. Only a change decodes again and clears the touches.
            if (itemtimes != null && itemholds != null &&
                (itemtimes[c] != loadedStart || itemholds[c] != loadedEnd)) {
                updateFrames(itemtimes[c], itemholds[c], i);
                loadedStart = itemtimes[c];
                loadedEnd = itemholds[c];

                // sync overlay canvas
                if (overlayFrame != null) {
                    overlayFrame.eraseColor(0);
                }
            }
        }

        // Frame must exist before the overlay sizing below, which reads its width and height.
        // updateFrames(-1, -1, null) always yields at least the fallback background.
        if (frame == null) {
            updateFrames(-1, -1, null);
        }

        // prep overlay
        if (overlayFrame == null || overlayFrame.bitmap == null) {
            overlayFrame = new ScaledBitmap(
                    Bitmap.createBitmap(
                        frame.getWidth() * frame.scale,
                        frame.getHeight() * frame.scale,
                        Bitmap.Config.ARGB_8888));
        }
        else {
            // The overlay only ever grows, to the larger size in each dimension. The old bitmap is
            // recycled before a new one is allocated.
            if (overlayFrame.getWidth() <
                frame.getWidth() * frame.scale ||
                overlayFrame.getHeight() <
                frame.getHeight() * frame.scale) {

                int nw = Math.max(overlayFrame.getWidth(),
                                  frame.getWidth() * frame.scale);
                int nh = Math.max(overlayFrame.getHeight(),
                                  frame.getHeight() * frame.scale);
                overlayFrame.recycle();
                overlayFrame = null;
                overlayFrame = new ScaledBitmap(
                    Bitmap.createBitmap(
                        nw, nh,
                        Bitmap.Config.ARGB_8888));
            }

        }

        // screen info update
        if (i != null) {
            summaryText = i.text;
            summaryText = (summaryText != null) ?
                summaryText : "";

            if (!i.isAllowed()) {
                summaryText = getResources().getText(R.string.s_skipped) + " " + summaryText;
            }
            else if (i.isSectionType() && i.section != null && i.section.timeout > 0) {
                // A section with a timeout shows its stroke duration, rounded to whole seconds.
                // For example, 2400 ms gives (2400+500)/1000 = 2, and 2600 ms gives 3.
                long dly = TouchReplayRenderer.strokeDuration(i);
                dly = (dly > 0) ? dly : 0;
                if (dly > 0) {
                    summaryText = summaryText + "(" + ((dly + 500) / 1000) +
                        getResources().getText(R.string.s_secondsshort) + ")";
                }
            }
        }

        // seekToTime passes false, so the bar stays at the sought time rather than jumping back to
        // the entry's start.
        if (updateprogress) {
            if (c != -1 && itemabstimes != null && c >= 0 && itemabstimes.length > c) {
                setProgressBarTime(itemabstimes[c]);
            }
            else {
                setProgressBarTime(getTotalTime());
            }
        }

        // finally set new state
        currentIndex = c;
        nextIndex = n;
        // Called after currentIndex is committed, so the overlay matrix fits any overlay that was
        // just reallocated.
        updateRenderMatrix();
    }


    // builds the background frame, with the delta image drawn onto it
    private void updateFrames(long base, long delta, SequenceEvent evt) {
        // delta -2 takes the event's own image as the delta, and delta > 0 loads it by timestamp.
        // A delta with a base brings its own base frame, and the base argument is then only
        // checked for -8. Without a delta, base -2 decodes evt.tag, so evt must be non-null
        // then, and base > 0 loads by timestamp.
        ImageStore.Entry eDelta = null;
        // cacheFull becomes the visible frame and cacheDelta the partial image painted onto it.
        ScaledBitmap cacheFull = null;
        ScaledBitmap cacheDelta = null;

        if (delta == -2 && evt != null) {
            eDelta = evt.tag;
            cacheDelta = FingerDatabase.decodeFull(evt.tag);
        }
        else if (delta > 0) {
            eDelta = new ImageStore.Entry();
            cacheDelta = loadFrame(eDelta, delta);
        }


        // A delta's base comes from the cache under a key named from its image path, or else from
        // its base id. If not cached, it is decoded from storage, and whichever it is gets stored
        // back under that key.
        if (eDelta != null) {
            if (eDelta.hasBase()) {
                String baseKey;
                if (eDelta.getBaseFile() != null) {
                    String basepath = cache.imagePath(eDelta);
                    baseKey = buildNamedKey(basepath);
                }
                else {
                    baseKey = buildTimeKey(eDelta.getBaseId());
                }
                cacheFull = cache.getCachedBitmap(baseKey);

                if (cacheFull == null) {
                    cacheFull = cache.decodeStored(eDelta);
                }

                if (cacheFull != null) {
                    cache.putBitmap(baseKey, cacheFull);
                }
            }
        }
        else {
            if (base == -2) {
                cacheFull = FingerDatabase.decodeFull(evt.tag);
            }
            else if (base > 0) {
                ImageStore.Entry e = new ImageStore.Entry();
                cacheFull = loadFrame(e, base);
            }
        }

        // With no image at all, the frame falls back to the nullbg resource stretched to the
        // desktop size in drawOffset.
        if (cacheFull == null) {
            cacheFull = new ScaledBitmap();
        }

        if (cacheFull.bitmap == null) {
            Bitmap bmp = BitmapFactory.decodeResource
                (getResources(), R.drawable.nullbg, decodeOptions);
            bmp = Bitmap.createScaledBitmap(bmp, drawOffset.x, drawOffset.y, false);
            cacheFull.bitmap = bmp;
        }

        // get rid of temp stuff
        cache.trimCaches(true);

        // a scale image is visible in cacheFull
        // and cacheDelta is a scaled delta bitmap
        if (cacheDelta != null && cacheDelta.bitmap != null && eDelta != null) {
            // use a copy as background because decoded bitmaps are not mutable
            cacheFull = cacheFull.copy(Bitmap.Config.ARGB_8888, true);

            // Base -8 keeps the copied base frame without the grey layer or the delta.
            if (base != -8) {
                Canvas drawable2full = new Canvas(cacheFull.bitmap);
                // Alpha 192 of 255 lays a grey over about three quarters of the base, so the fresh
                // delta region stands out.
                drawable2full.drawColor(Color.argb(192, 128, 128, 128),
                                        PorterDuff.Mode.SRC_OVER);

                // destination rect, reduced by the frame scale
                Rect drect = eDelta.getRect();
                // The delta rect is in full-size coordinates, while the base may be stored
                // reduced. For example, a rect of 200,400,600,800 on a scale-2 base becomes
                // 100,200,300,400.
                if (drect != null && cacheFull.scale > 1) {
                    drect.set(drect.left/cacheFull.scale, drect.top/cacheFull.scale,
                              drect.right/cacheFull.scale, drect.bottom/cacheFull.scale);
                }
                drawable2full.drawBitmap(cacheDelta.bitmap, null, drect, null);
            }
        }

        frame = cacheFull;
    }

    private void drawFrames(Canvas canvas, boolean drawUnderlay) {
        if (canvas == null) {
            return;
        }

        canvas.save();
        // The overlay is rendered before drawing, so the touches posted match this frame.
        updateOverlay(drawUnderlay);

        // Recreated when surfaceChanged has nulled it.
        if (overlayMatrix == null) {
            updateRenderMatrix();
        }

        if (frame != null && frame.bitmap != null) {
            canvas.drawBitmap(frame.bitmap, buildMatrix(frame), paint);
        }
        else {
            // With no frame, a solid mid-grey fills the surface.
            canvas.drawARGB(0xff, 0x80, 0x80, 0x80);
        }

        if (overlayFrame != null && overlayFrame.bitmap != null) {
            canvas.drawBitmap(overlayFrame.bitmap, overlayMatrix, paint);
        }

        canvas.restore();
    }

    /**
     * Fits a w by h bitmap onto the surface with one uniform scale, centred and rounded to whole
     * pixels. For example, on a 1000x1000 surface at ROTATION_0, a 500x1000 bitmap gets s0 =
     * min(2, 1) = 1, ssx = 250 and ssy = 0.
     */
    private void fitMatrix(Matrix m, int w, int h) {
        int ssx;
        int ssy;
        float s0;

        if (m == null) {
            return;
        }
        m.reset();

        // surface size
        int winw = surfaceView.getWidth();
        int winh = surfaceView.getHeight();

        // The pre-operations move the bitmap centre to the origin, rotate it by the negative of
        // the screen rotation, and move the rotated image's top-left back to the origin. At 90 or
        // 270 degrees the rotated image is h wide and w tall, so its centre is (h/2, w/2).
        if (rotation != Surface.ROTATION_0) {
            int cx;
            int cy;
            if (rotation == Surface.ROTATION_180) {
                cx = w/2;
                cy = h/2;
            }
            else {
                cx = h/2;
                cy = w/2;
            }

            m.preTranslate(cx, cy);
            m.preRotate(-AndroidUtils.rotationToDegrees(rotation));
            m.preTranslate(-w/2, -h/2);
        }

        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            s0 = Math.min((float)winw/(float)w, (float)winh/(float)h);
            ssx = (int)(((float)winw - w * s0) * 0.5f + 0.5f);
            ssy = (int)(((float)winh - h * s0) * 0.5f + 0.5f);
        }
        else {
            s0 = Math.min((float)winw/(float)h, (float)winh/(float)w);
            ssx = (int)(((float)winw - h * s0) * 0.5f + 0.5f);
            ssy = (int)(((float)winh - w * s0) * 0.5f + 0.5f);
        }

        m.postScale(s0,s0);
        m.postTranslate(ssx,ssy);
    }


    /**
     * Bar progress is in tenths of a second, so progress 35 seeks to 3500 ms. Removing the pending
     * seekTick before posting collapses a fast drag into one seek.
     */
    private void seekFromBar(SeekBar seekBar) {
        if (seekBar == this.seekBar) {
            setProgressBarTime((long)seekBar.getProgress() * (long)100);
            handler.removeCallbacks(seekTick);
            handler.post(seekTick);
        }
    }

    /**
     * Loads the playlist if needed and computes the frame times of its entries.
     * @returns false if there is nothing to replay
     */
    private boolean loadPlaylist(int desiredindex) {
        if (track == null) {
            return false;
        }
        // A playlist passed to openWithPlaylist is used as is. Otherwise it is loaded by track id.
        if (playlist == null) {
            if (!cache.openWritable(500)) {
                return false;
            }
            playlist = cache.loadSeqById(track.id);
            cache.clearBusy();

            if (playlist == null) {
                return false;
            }
        }
        if (playlist.size() <= 0) {
            return false;
        }
        // Regrouping changes the entry count, so the arrays below are sized after it.
        regroupEntries();

        itemtimes = new long[playlist.size()];
        itemholds = new long[playlist.size()];
        itemabstimes = new long[playlist.size()];
        // Entries that are not sections inherit the last base time and delta. itemholds uses -1
        // for no delta, -2 for the entry's own tag image, and a positive value as the timestamp to
        // load.
        long lasttime = track.modified;
        long lasthold = -1;
        Arrays.fill(itemtimes, lasttime);
        Arrays.fill(itemholds, -1);
        Arrays.fill(itemabstimes, 0);
        long lastabstime = 0;

        for (int i = 0; i < itemtimes.length; ++i) {
            SequenceEvent e = playlist.elementAt(i);
            itemtimes[i] = lasttime;
            itemholds[i] = lasthold;
            itemabstimes[i] = lastabstime;

            if (e != null) {
                if (e.isSectionType()) {
                    ControlDb.Control c = e.section;
                    boolean isdelta = (c != null) &&
                        (c.type == 1 ||
                         c.type == 12);
                    long hold = -1;

                    // An image id wins over the entry's tag. A type-12 section without either is
                    // treated as a plain entry.
                    if (c != null && c.imgId > 0) {
                        hold = c.imgId;
                    }
                    else if (e.tag != null) {
                        hold = -2;
                    }
                    else if (c != null && c.type == 12) {
                        isdelta = false;
                        hold = -1;
                    }

                    // A delta section of type 1 or 12 sets the delta carried to the following
                    // entries. Type 12 also sets the base to -8, so updateFrames shows the delta's
                    // base frame as is.
                    if (isdelta) {
                        itemholds[i] = hold;
                        lasthold = hold;

                        if (c != null && c.type == 12) {
                            itemtimes[i] = -8;
                            lasttime = -8;
                        }
                    }
                    else if (hold > 0) {
                        itemtimes[i] = hold;
                        itemholds[i] = -1;
                        lasthold = -1;
                        lasttime = hold;
                    }
                    else {
                        // A carried delta with no new image marks only this entry's base as -8.
                        // lasttime is left for the entries after it.
                        if (itemholds[i] > 0) {
                            itemtimes[i] = -8;
                        }
                    }
                }
                // Start offsets sum the stroke durations of the earlier entries. Durations of
                // 1000, 500 and 2000 give offsets 0, 1000 and 1500, and a total of 3500.
                lastabstime += TouchReplayRenderer.strokeDuration(e);
            }
        }
        setTotalTime(lastabstime);

        // Requires the arrays above, because selectIndex reads them for the frame and the
        // progress.
        selectIndex(desiredindex, true);
        return true;
    }

    /**
     * The same "trk_" namespace as buildNamedKey, keyed by timestamp. loadFrame and updateFrames
     * use it to share decoded bases.
     */
    private String buildTimeKey(long timestamp) {
        return FingerDatabase.makeNamedImageKey(
            "trk_" + timestamp, 0, 0);
    }

    /**
     * Draws the replayed touches into the overlay frame.
     */
    private void updateOverlay(boolean retainLatest) {
        Point p = null;

        if (overlayFrame == null || overlayFrame.bitmap == null) {
            return;
        }
        if (player == null) {
            return;
        }

        // While running, the renderer advances with the current speed. A retaining redraw renders
        // without advancing. In the stopped-but-playing state, the overlay is wiped and the whole
        // range is drawn at speed 0.
        if (running) {
            p = player.render(overlayFrame.bitmap, frameSize, speedMultiplier, true);
        }
        else if (retainLatest) {
            p = player.render(overlayFrame.bitmap, frameSize, speedMultiplier, false);
        }
        else if (playing) {
            // clear and rewrite all touches
            overlayFrame.eraseColor(0);
            // The whole-track view (-1) renders every entry by passing -1 for both bounds.
            if (currentIndex == -1) {
                player.restartRange(-1, -1);
            }
            else {
                player.restartRange(currentIndex, nextIndex);
            }
            p = player.render(overlayFrame.bitmap, frameSize, 0, false);
        }
        else {
            // When stopped and not playing, the overlay keeps what was last drawn, and frameSize
            // is left unchanged.
            return;
        }
        frameSize = p;
    }

    private long getProgressBarTime() {
        return progress_p;
    }

    private long getTotalTime() {
        return total_p;
    }


    private long progress_p = 0;
    private long total_p = 0;

    private void setProgressBarTime(long time) {
        progress_p = time;
        // A negative time blanks the text, pins the bar at its end and disables it.
        if (time < 0) {
            progressText.setText("");
            seekBar.setProgress(seekBar.getMax());
            seekBar.setEnabled(false);
        }
        else {
            // Rounded half-up to tenths. For example, 1234 ms shows "1.2/" and sets progress 12,
            // matching the tenths scale of setTotalTime.
            BigDecimal bd = new BigDecimal("" + time / 1000.);
            bd = bd.setScale(1, BigDecimal.ROUND_HALF_UP);
            progressText.setText(bd.toString() + "/");
            seekBar.setEnabled(true);
            seekBar.setProgress((int)(bd.doubleValue() * 10.));
        }
    }

    private void setTotalTime(long time) {
        total_p = time;
        // For example, 3456 ms shows 3.5 seconds and sets the bar maximum to 35 tenths.
        BigDecimal bd = new BigDecimal("" + time / 1000.);
        bd = bd.setScale(1, BigDecimal.ROUND_HALF_UP);
        totalTimeText.setText(bd.toString() +
                              getResources().getText(R.string.s_secondsshort));

        seekBar.setMax((int)(bd.doubleValue() * 10.));
    }

    protected void refresh() {
        redraw(false);
    }

    /**
     * @param time timestamp in milliseconds
     */
    void seekToTime(long time) {
        // Picks the last entry starting strictly before time. With offsets 0, 1000 and 1500, time
        // 1200 picks 1 and time 1000 picks 0. Times at or below 0 fall back to entry 0.
        int i = 0;
        long bt = 0;
        stopPlayback();
        speedMultiplier = 1;

        if (itemabstimes != null) {
            for (i = itemabstimes.length-1;
                 i >= 0;
                 --i) {
                if (itemabstimes[i] < time) {
                    break;
                }
            }
            if (i < 0) {
                i = 0;
            }
        }

        frameSize = null;
        // Stepping backward keeps a skipped entry from moving the selection past the sought time.
        selectIndex(i, false, false);

        if (itemabstimes != null && currentIndex >= 0 && currentIndex < itemabstimes.length){
             bt = itemabstimes[currentIndex];
        }

        if (overlayFrame != null) {
            overlayFrame.eraseColor(0);
        }
        // The renderer restarts on the new range and begins at the time inside it. The time is
        // divided by speedMultiplier, which is reset to 1 above.
        player.restartRange(currentIndex, nextIndex);
        time -= bt;
        time /= speedMultiplier;
        player.start(time);

        // Cleared so that the seeked, partial overlay is not wiped by the stopped-but-playing
        // branch of updateOverlay.
        playing = false;
    }

    protected void redraw(boolean drawUnderlay) {
        drawFlag = drawUnderlay;
        // Removing first and reposting only while running keeps at most one playTick pending.
        handler.removeCallbacks(playTick);

        if (surfaceView == null) {
            return;
        }
        SurfaceHolder holder = surfaceView.getHolder();
        if (holder == null) {
            return;
        }
        Canvas canvas = holder.lockCanvas();

        if (canvas != null) {
            try {
                // The first five frames after a surface change clear it to transparent, since the
                // surface is layered on top of the window.
                if (clearCount < 5) {
                    canvas.drawColor(Color.argb(0, 0, 0, 0), PorterDuff.Mode.CLEAR);
                    clearCount++;
                }
                drawFrames(canvas, drawUnderlay);
            }
            finally {
                // The canvas is posted even if drawing throws, so the surface is not left locked.
                holder.unlockCanvasAndPost(canvas);
            }

            if (running) {
                handler.postDelayed(playTick, 80);
            }
        }
    }

    /**
     * Opens on the whole track (-1) with the playlist loaded from the database.
     */
    public boolean open(FingerDatabase db, FunctionInfo t, Point desktopSize,
                        int desktopRotation, final SharedPreferences prefs,
                        final Map<String, String> prefsdef, final File tmpdir) {
        return openWithPlaylist(db, t, null, -1, desktopSize, desktopRotation, prefs, prefsdef, tmpdir);
	}

    public boolean openWithPlaylist(FingerDatabase db, FunctionInfo t, PlaybackList seq, int desiredindex,
                                    Point desktopSize,
                                    int desktopRotation, final SharedPreferences prefs,
                                    final Map<String, String> prefsdef, final File tmpdir) {
        cache = db;
        track = t;
        playlist = seq;
        drawOffset = desktopSize;
        setRotation(desktopRotation);

        if (!loadPlaylist(desiredindex)) {
            return false;
        }

        running = false;
        // Starts stopped, with the touches drawn complete.
        playing = true;
        player = new TouchReplayRenderer(
            playlist.getElements(), getContext(), prefs, rotation, prefsdef, tmpdir);

        // Before inflation, onFinishInflate calls updateUi instead.
        if (ready) {
            updateUi();
        }

        return true;
    }

    protected AppInfoCache getAppInfo() {
        // Created on first use from the context.
        if (appInfo == null) {
            appInfo = AppInfoCache.getInstance(getContext());
        }
        return (appInfo == null) ? null : appInfo;
    }

    public void setAllTitle(CharSequence title) {
        this.allTitle = title;
    }

    public void setBaseTitle(CharSequence title) {
        this.baseTitle = title;
    }

    void setOnCloseListener(OnClickListener listener) {
        this.closeListener = listener;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }


    AppInfoCache appInfo;

    Runnable playTick = new Runnable() {
        public void run() {
            // isPlaybackDone is stored in playing, so a finished replay leaves the
            // complete-touches state behind.
            playing = isPlaybackDone();
            if (playing) {
                stopPlayback();
                updateUi();
                AndroidUtils.showToast(handler, getContext(),
                                getResources().getText(R.string.toast_replayfinished) + track.name);
            }
            else {
                // When the renderer ends a range, the range after nextIndex is selected and
                // replayed.
                if (!player.isRunning()) {
                    selectIndex(nextIndex +1, true);
                    updateUi();
                    player.restartRange(currentIndex, nextIndex);
                }
                // refresh redraws, and while running it reposts this tick.
                refresh();
                if (itemabstimes != null && currentIndex >= 0 &&
                    itemabstimes.length > currentIndex) {
                    // Progress is the range start plus the renderer's elapsed time. It is clamped
                    // to the total, and to the start of the entry after nextIndex, so the bar does
                    // not run ahead of the range.
                    progress_p = itemabstimes[currentIndex] + player.getElapsed();
                    updatingProgress = true;
                    setProgressBarTime((progress_p > getTotalTime()) ?
                                       getTotalTime() : (nextIndex < itemabstimes.length-1 &&
                                                         progress_p > itemabstimes[nextIndex+1]) ?
                                       itemabstimes[nextIndex +1] : progress_p);
                    updatingProgress = false;
                }
            }
        }
    };

    Runnable forwardTick = new Runnable() {
        public void run() {
            stepForward();
            updateUi();
            if (!running) {
                refresh();
            }
            // Repeats every 600 ms while the forward button is held. ACTION_UP in onTouch, or any
            // click, removes it.
            handler.postDelayed(forwardTick, 600);
        }
    };

    Runnable backTick = new Runnable() {
        public void run() {
            stepBack();
            updateUi();
            if (!running) {
                refresh();
            }
            handler.postDelayed(backTick, 600);
        }
    };

    Runnable seekTick = new Runnable() {
        public void run() {
            seekToTime(getProgressBarTime());
            updateUi();

            // true routes updateOverlay through its retaining branch, so the seeked overlay is
            // drawn without advancing.
            redraw(true);
        }
    };

    private boolean isPlaybackDone() {
        if (player == null) {
            return true;
        }
        else if (player.isRunning()) {
            return false;
        }
        // Done means the renderer has stopped, and either the whole track was shown or the range
        // reached the last entry.
        return (currentIndex == -1 || nextIndex == playlist.size() -1);
    }

    void stepBack() {
        boolean oldPlayState = running;

        stopPlayback();

        frameSize = null;
        selectIndex(currentIndex -1, false);
        if (overlayFrame != null) {
            overlayFrame.eraseColor(0);
        }

        if (player != null) {
            player.restartRange(currentIndex, nextIndex);
        }

        playing = false;
        // Stepping back onto the whole track shows it complete only when the track has the flag.
        // Otherwise it is drawn as stopped.
        if (currentIndex == -1 && track != null) {
            if (track.hasFlag100000()) {
                playing = true;
            }
        }
        // On a single range, stepping while stopped shows its touches complete, and stepping while
        // running resumes play on the new range.
        if (currentIndex != -1) {
            playing = !oldPlayState;
            if (oldPlayState) {
                startPlayback();
            }
        }
    }

    void stepForward() {
        boolean oldPlayState = running;

        stopPlayback();

        // Starts after the current range, so a multi-entry range is skipped as a unit. Past the
        // last entry, this wraps to the whole track.
        selectIndex(nextIndex +1, true);
        if (overlayFrame != null) {
            overlayFrame.eraseColor(0);
        }

        if (player != null) {
            player.restartRange(currentIndex, nextIndex);
        }

        // The whole track is always shown complete when reached going forward.
        if (currentIndex == -1) {
            playing = true;
        }
        else {
            playing = !oldPlayState;
            if (oldPlayState) {
                startPlayback();
            }
        }
    }

    void updateUi() {
        if (running) {
            playButton.setImageResource(R.drawable.ic_edit_wait);
            playHint.setText(speedMultiplier + "x");
            setProgressBarTime(getProgressBarTime());
        }
        else {
            playButton.setImageResource(
                (playing) ? R.drawable.ic_okstop : R.drawable.ic_play);
            playHint.setText("");
        }

        // The "all" title applies only when the whole track covers more than one entry.
        if (currentIndex == -1 && playlist != null && playlist.size() > 1) {
            titleView.setText(baseTitle + ": " +
                              getResources().getText(R.string.s_all));
            summaryView.setText(allTitle);
        }
        else {
            titleView.setText(baseTitle);
            summaryView.setText(summaryText);
        }


        // Icon mode -2 shows the app icon of the stored package and class, or a plain round if
        // none is found. A mode of 0, or another negative value, leaves the button image
        // unchanged.
        if (iconMode == -2) {
            Drawable drawbl = null;
            if ((drawbl = getAppInfo().getIcon(iconPackage, iconName)) != null) {
                iconButton.setImageDrawable(drawbl);
            }
            else {
                iconButton.setImageResource(R.drawable.sel_flatblack_round);
            }
        }
        else if (iconMode == -3) {
            iconButton.setImageResource(R.drawable.ic_crop);
        }
        else if (iconMode > 0) {
            iconButton.setImageResource(iconMode);
        }
        iconView.setBackgroundResource(iconBackground);
        iconView.setImageResource(iconResource);

        // Icons requested above but not yet loaded are fetched now.
        if (getAppInfo().hasPendingRequests()) {
            getAppInfo().loadPending();
        }
    }

    public void startPlayback() {
        if (player == null) {
            return;
        }
        else if (player.resume() || player.restartRange(currentIndex, nextIndex)) {
            running = true;
            lastTickTime = System.currentTimeMillis();

            handler.post(playTick);
        }
    }

    public void stopPlayback() {
        running = false;
        handler.removeCallbacks(playTick);
    }

    /**
     * There are three cases. A running replay stops. A stopped-but-playing one rewinds to the
     * range start, with an empty overlay. Otherwise play starts, and from the whole track it first
     * steps forward onto entry 0.
     */
    private void togglePlayback(boolean wasRunning) {
        if (wasRunning) {
            stopPlayback();
        }
        else if (playing) {
            if (overlayFrame != null) {
                overlayFrame.eraseColor(0);
            }
            frameSize = null;
            player.restartRange(currentIndex, nextIndex);
            playing = false;
        }
        else {
            if (currentIndex == -1) {
                stepForward();
            }
            startPlayback();
        }
    }

    @Override
    public void onClick(View v) {
        boolean oldPlayState;
        int speedMultiplier;

        // Any click cancels held-button repeats and pending seeks, and stops playback. Each branch
        // below restarts it only where needed.
        handler.removeCallbacks(forwardTick);
        handler.removeCallbacks(backTick);
        handler.removeCallbacks(seekTick);

        oldPlayState = running;
        stopPlayback();
        long now = System.currentTimeMillis();

        if (v == playButton) {
            // Play presses less than 300 ms after the last press or button-down are ignored.
            if (lastClickTime +300 > now) {
                return;
            }
            lastClickTime = now;

            togglePlayback(oldPlayState);
            updateUi();
            refresh(); // immediate one
        }

        else if (v == iconButton || v == iconLayout) {
            speedMultiplier = 1;

            switch (this.speedMultiplier) {
                case 1:
                    speedMultiplier = 2;
                    break;
                case 2:
                    speedMultiplier = 3;
                    break;
                case 3:
                    speedMultiplier = 5;
                    break;
                case 5:
                    speedMultiplier = 10;
                    break;
                default:
                    speedMultiplier = 1;
                    break;
            }

            this.speedMultiplier = speedMultiplier;
            if (oldPlayState) {
                startPlayback();
            }
            updateUi();
        }

        else if (v == surfaceView) {
            // The click has already stopped a running replay, so the first tap stops and a second
            // tap closes.
            if (oldPlayState) {
                updateUi();
                AndroidUtils.showToast(handler, getContext(),
                                getResources().getText(R.string.toast_replaystopped) +
                                track.name + "\n" + getResources().getText(R.string.toast_tapagaintoclose));
            }
            else {
                if (closeListener != null) {
                    closeListener.onClick(v);
                }
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawFrames(canvas, drawFlag);
        super.onDraw(canvas);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        this.titleView = (TextView)
            findViewById(R.id.title);
        this.summaryView = (TextView)
            findViewById(R.id.summary);
        this.playHint = (TextView)
            findViewById(R.id.text_fplay);
        this.totalTimeText = (TextView)
            findViewById(R.id.tv_progressmax);
        this.progressText = (TextView)
            findViewById(R.id.tv_progress);
        this.iconView = (ImageView)
            findViewById(R.id.iview_icon);
        this.iconLayout = (RelativeLayout)
            findViewById(R.id.rl_icon);
        this.iconButton = (ImageButton)
            findViewById(R.id.ibutton_icon);
        this.backButton = (ImageButton)
            findViewById(R.id.button_back);
        this.playButton = (ImageButton)
            findViewById(R.id.button_play);
        this.forwardButton = (ImageButton)
            findViewById(R.id.button_forward);
        this.surfaceView = (SurfaceView)
            findViewById(R.id.surfview);
        this.seekBar = (SeekBar) findViewById(R.id.seekBar);

        // Back and forward listen to touches, not clicks, so a held button repeats through
        // forwardTick and backTick.
        iconLayout.setOnClickListener(this);
        iconButton.setOnClickListener(this);
        surfaceView.setOnClickListener(this);
        backButton.setOnTouchListener(this);
        playButton.setOnClickListener(this);
        forwardButton.setOnTouchListener(this);

        // The surface sits above the window with an alpha format, so its cleared areas are
        // transparent.
        surfaceView.setZOrderOnTop(true);
        surfaceView.getHolder().setFormat(PixelFormat.RGBA_8888);
        surfaceView.getHolder().addCallback(this);
        seekBar.setOnSeekBarChangeListener(this);

        ready = true;

        updateUi();
        refresh();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        // Only drags by the user seek while moving. onStopTrackingTouch seeks the final position.
        if (trackingTouch && !updatingProgress) {
            seekFromBar(seekBar);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        trackingTouch = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        trackingTouch = false;
        seekFromBar(seekBar);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        long now = System.currentTimeMillis();

        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            handler.removeCallbacks(forwardTick);
            handler.removeCallbacks(backTick);
        }
        else if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Button-downs less than 300 ms after the last press are consumed without action.
            if (lastClickTime + 300 <= now) {
                lastClickTime = now;
            }
            else {
                return true;
            }

            if (v == forwardButton) {
                handler.post(forwardTick);
            }
            else if (v == backButton) {
                handler.post(backTick);
            }
            else {
                return true;
            }
        }
        // Every event is consumed, so these buttons never also deliver clicks.
        return true;
    }


    @Override
    public void surfaceChanged(SurfaceHolder holder, int format,
                               int width, int height) {
        // Both matrices are rebuilt lazily for the new size: buildMatrix recreates the frame
        // matrix, and drawFrames calls updateRenderMatrix.
        frameMatrix = null;
        overlayMatrix = null;
        clearCount = 0;

        updateUi();
        refresh();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopPlayback();
    }

    /**
     * Drops all entries from the first settings entry on, and replaces each
     * grouped touch with the entries that follow its group's target index.
     */
    private void regroupEntries() {
        if (playlist == null) {
            return;
        }

        // Maps each group's section id to the offset of its type-8 entry, with the last differing
        // offset winning. setback is the index of the first type-9 entry.
        HashMap<Long, Integer> groupindices = new HashMap<Long, Integer>();
        HashMap<Long, ArrayList<SequenceEvent> > groupcontrols = null;
        int setback = -1;

        int seqlen = playlist.size();
        for (int i = 0; i < seqlen; ++i) {
            SequenceEvent e = playlist.elementAt(i);
            if (e == null) {
                continue;
            }
            if (setback < 0 && e.type == 9) {
                setback = i;
            }
            else if (e.type == 8 &&
                     e.section != null && e.section.type == 17) {
                 Integer index = groupindices.get(e.section.id);
                 if (index == null || index.intValue() != e.offset) {
                     groupindices.put(e.section.id, e.offset);
                 }
            }
        }
        if (groupindices.size() > 0) {
            groupcontrols = new HashMap<Long, ArrayList<SequenceEvent> >();
            Set<Long> keys = groupindices.keySet();

            for (Long l : keys) {
                if (l == null) {
                    continue;
                }
                Integer index = groupindices.get(l);
                if (index == null ||
                    index < 0 || index >= playlist.size()) {
                    continue;
                }

                // collect the entries after index up to the next settings entry
                ArrayList<SequenceEvent> seqs = new ArrayList<SequenceEvent>();
                // Entries are collected after the offset up to the next type-9 entry, skipping
                // nulls. This happens before truncation, so a group can use entries that are then
                // dropped.
                int si = index+1;

                while (si < playlist.size()) {
                    SequenceEvent e = playlist.elementAt(si);
                    if (e == null) {
                        ++si;
                        continue;
                    }
                    else if (e.type != 9) {
                        seqs.add(e);
                    } else {
                        break;
                    }
                    ++si;
                }

                if (seqs.size() > 0) {
                    groupcontrols.put(l, seqs);
                }
            }
        }

        // drop everything from the first settings entry on
        if (setback > 0) {
            for (int j = playlist.size()-1; j >= setback; --j) {
                playlist.getElements().remove(j);
            }
        }

        // replace grouped touches with their collected entries
        if (groupcontrols != null) {
            // Walking backward means the entries inserted at i end up above the scan position and
            // are never rescanned.
            for (int i = playlist.size()-1; i >= 0; --i) {
                SequenceEvent candidate = playlist.elementAt(i);
                if (candidate != null && 
                    candidate.isSectionType() &&
                    candidate.section != null &&
                    candidate.section.type == 17) {
                    ArrayList<SequenceEvent> group = groupcontrols.get(candidate.section.id);
                    if (group != null && group.size() > 0) {
                        playlist.getElements().addAll(i, group);
                        playlist.getElements().remove(candidate);
                    }
                }
            }
        }
    }

    /**
     * Always leaves a matrix in place, even with no overlay. The overlay is the frame size times
     * its scale and is fitted to the same screen rectangle, so touches in full-size coordinates
     * line up with the reduced frame.
     */
    private void updateRenderMatrix() {
        overlayMatrix = new Matrix();
        if (overlayFrame == null) {
            return;
        }

        fitMatrix(overlayMatrix,
                  overlayFrame.getWidth(), overlayFrame.getHeight());
    }

}
