/*
 * Edits a recorded touch sequence: the SequenceEvent list handed to bindTrack is turned into
 * per-element frame lookups and start offsets, then into strokes by TouchReplayRenderer, and shown
 * on a SurfaceView with a range seek bar that marks each stroke. Taps, drags, pinches, the seek
 * bar, the buttons and the menu all change the selected time range or stroke range. Playback and
 * press-and-hold stepping run as Runnables on one Handler, and playTick reschedules itself through
 * redrawSurface every 80 ms while playing. Edits (wait scaling, clipping, dragging strokes) change
 * the record buffers of the elements, then rebuild the timeline and strokes in that order. The
 * static helpers find split points, rescale and extract segments, and label record runs, so they
 * can also be used without a view. onFinishInflate has to run before bindTrack, because building
 * the timeline writes to the seek bar.
 */
package com.x0.strai.frep;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Listens to its own buttons, surface touches, surface lifecycle and seek bar changes. Every
 * callback runs on the thread whose looper the Handler was bound to, so the shared fields below
 * are read and written without locking.
 */
public class TrackEditView extends RelativeLayout implements SurfaceHolder.Callback,
        View.OnClickListener, View.OnTouchListener,
        RangeSeekBar.OnRangeSeekBarChangeListener<Long> {
    /**
     * Receives split boundaries as stroke indexes, in ascending order, from showSplitDialog or
     * showSplitTraceDialog. The trace dialog can pass null when findSplitPoints finds no boundary.
     */
    public interface SplitListener {
        void onSplit(ArrayList<Integer> splitIndex);
    }

    private RangeSeekBar<Long> seekBar;
    private TextView speedText;
    private TextView progressText;
    private TextView progressMaxText;
    private ImageView iconView;
    private ImageButton iconButton;
    private boolean initialized = false;
    private boolean playheadVisible = false;
    private boolean edited = false;
    /**
     * The sequence being edited. clipSelected replaces it, and edits change its elements in place.
     * strokes and the player are derived from it and must be rebuilt after every change.
     */
    private ArrayList<SequenceEvent> elements = null;
    private ArrayList<TouchReplayRenderer.Stroke> strokes = null;
    private ArrayList<Integer> splitIndexes = null;
    SharedPreferences settings = null;
    SharedPreferences traceSettings = null;
    /**
     * Sum of all element durations in ms, which is also the seek bar's absolute maximum.
     * setSelection keeps the selected start and end within 0..totalTime, or falls back to the
     * whole range.
     */
    private long totalTime;
    private long selectedEndTime;
    private long selectedStartTime;

    FunctionInfo replayInfo;
    int rotation;
    /**
     * Element indexes of the selected range, passed to player.restartRange. -1 stands for the
     * whole sequence. The subindex and split index are event indexes inside the start and end
     * elements, and -1 for the split index means no split.
     */
    int selectedStartIndex, selectedEndIndex;
    int selectedSplitIndex;
    int selectedSubIndex;
    /**
     * Chooses the icon in updateControls: -2 shows the app icon found from iconLabel/iconSubLabel,
     * -3 a crop icon, and a positive value that drawable. Any other value leaves the button as it
     * was.
     */
    int iconRes;
    int statusBackground;
    int statusIcon;
    boolean replayFinished, playing;
    /**
     * Cycled 1, 2, 3, 5, 10 by onClick during playback. It divides the start offsets passed to
     * player.start and is passed on to player.render.
     */
    int playbackSpeed = 1;
    /**
     * Lookup ids of the background currently loaded into elementFrame. selectElement reloads the
     * frame only when the new element's pair differs.
     */
    long currentStart, currentEnd;

    CharSequence baseTitle = "";
    CharSequence subTitle = "";
    String iconLabel, iconSubLabel;

    Point frameSize = new Point();
    /**
     * Point returned by the last player.render, passed back into the next render call. It is set
     * to null whenever the drawing state should start over.
     */
    Point touchAnchor = null;

    FingerDatabase imageCache;
    AppInfoCache appInfo;
    ScaledBitmap elementFrame;
    ScaledBitmap overlayFrame;

    /**
     * Parallel arrays, one entry per element, filled by buildTimeline: the background lookup id,
     * the patch image id, and the running start offset in ms.
     */
    long[] elementTimes, sourceTimes, elementStarts;

    TouchReplayRenderer player;

    float density = 1.5f;
    TextView titleView, summaryView;
    LinearLayout menuLayout;
    ImageButton backButton, playButton, forwardButton;
    View.OnClickListener closeListener;
    SplitListener splitListener;
    SurfaceView surfaceView;
    /**
     * deltaX/deltaY hold a pan offset not yet applied, which panStep uses up. baseX/baseY hold the
     * total offset already applied since computeBounds last reset them.
     */
    boolean isDragging, isPinching;
    long downTime, lastClickTime = 0, baseTime;
    int deltaX, deltaY, baseX, baseY;
    int frameCount = 0;
    Rect viewRect, pinchRect, scratchRect;
    Point touchOrigin;
    BitmapFactory.Options decodeOptions;
    Matrix baseMatrix, overlayMatrix;
    Paint paint;

    Handler handler = new Handler();
    long playStartMillis = -1;
    /**
     * Ends playback once the player stops running: it stops ticks, shows the finished icon and
     * toasts. Otherwise it draws one frame and shows the elapsed time, offset by baseTime.
     * redrawSurface posts it again every 80 ms while playing.
     */
    Runnable playTick = new Runnable() {
        @Override
        public void run() {
            replayFinished = isPlaybackIdle();
            if (replayFinished) {
                stopPlay();
                updateControls();
                AndroidUtils.showToast(handler, getContext(),
                        getResources().getText(R.string.toast_replayfinished)
                                + replayInfo.name);
                return;
            }
            redraw();
            updateTimeLabels(baseTime + player.getElapsed(), selectedEndTime, false);
        }
    };
    /**
     * Posted on ACTION_DOWN of the forward button. It steps one stroke and re-posts itself every
     * 600 ms until onTouch sees ACTION_UP or onClick removes it, so holding the button keeps
     * stepping.
     */
    Runnable seekForward = new Runnable() {
        @Override
        public void run() {
            selectNext();
            updateControls();
            redraw();
            handler.postDelayed(seekForward, 600);
        }
    };
    Runnable seekBack = new Runnable() {
        @Override
        public void run() {
            selectPrevious();
            updateControls();
            redraw();
            handler.postDelayed(seekBack, 600);
        }
    };
    /**
     * Posted after a committed seek bar change or an edit. It passes selectOnly false, so
     * selectAndSeek snaps the selection to the bounds of the nearest strokes. Setting
     * replayFinished makes the next draw rewind the player onto that range.
     */
    Runnable playSelectionOnce = new Runnable() {
        @Override
        public void run() {
            seekToRange(getSelectedStartTime(), getSelectedEndTime(), false);
            replayFinished = true;
            updateControls();
            redrawSurface(true);
        }
    };
    /**
     * Posted while a seek bar thumb is only being touched. It passes selectOnly true, so the
     * selection the user is dragging is kept while the player is moved to it.
     */
    Runnable playSelectionLoop = new Runnable() {
        @Override
        public void run() {
            seekToRange(getSelectedStartTime(), getSelectedEndTime(), true);
            replayFinished = true;
            updateControls();
            redrawSurface(true);
        }
    };
    /**
     * Takes the pending offset and zeroes it before moving, so a later panBy computes a new
     * increment against baseX/baseY. Removing itself first drops any copies posted in the
     * meantime.
     */
    Runnable panStep = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(panStep);
            int dx = deltaX, dy = deltaY;
            deltaY = deltaX = 0;
            moveSelection(dx, dy);
        }
    };

    /**
     * Only one dialog is shown at a time. dialogHandled stops the positive button and the keyboard
     * action from both applying the same dialog.
     */
    Dialog dialog = null;
    boolean dialogHandled = false;

    /**
     * Set by computeBounds when a drag or pinch starts: the stroke range being moved, the union of
     * its bounds, and the largest anchor x and y seen. moveSelection uses them as its limits.
     */
    int startIndex = -1, endIndex = -1;
    Rect strokeBounds = null;
    Point maxBounds = null;

    /**
     * The listener is kept as given, and showSplitDialog does nothing while it is null.
     */
    void setOnSplitListener(SplitListener splitListener) {
        this.splitListener = splitListener;
    }

    /**
     * Create a new TrackEditView instance with the given Context
     */
    public TrackEditView(Context context) {
        super(context);
        init();
    }

    /**
     * Create a new TrackEditView instance with attributes defined in resource file.
     */
    public TrackEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        replayInfo = null;
        baseTime = 0;
        // -99 never equals a computed start index, so the first selectElement call can't return
        // early because the selection looks unchanged.
        selectedStartIndex = selectedEndIndex = -99;
        selectedSubIndex = 0;
        selectedSplitIndex = -1;
        iconRes = statusBackground = statusIcon = 0;
        currentStart = currentEnd = -1;
        rotation = 0;
        baseMatrix = overlayMatrix = null;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        closeListener = null;
        splitListener = null;
        replayFinished = playing = false;
        decodeOptions = new BitmapFactory.Options();
        // inScaled is false so the placeholder drawable decodes at its stored pixel size.
        // loadFrame then scales it to frameSize itself.
        decodeOptions.inScaled = false;
        elementTimes = sourceTimes = elementStarts = null;
        selectedEndTime = selectedStartTime = 0L;

        // density turns the 24-unit drag threshold in handleCanvasTouch into pixels.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        if (metrics != null)
            density = metrics.density;

        viewRect = new Rect();
        pinchRect = new Rect();
        scratchRect = new Rect();
        isPinching = isDragging = false;
        touchOrigin = new Point(0, 0);
        downTime = 0;
        deltaY = deltaX = baseY = baseX = 0; // reset panning

        initialized = edited = false;
        elements = null;
        strokes = null;
        splitIndexes = null;
    }

    /**
     * Mode 0 sets, 1 adds, 2 subtracts, 3 multiplies by value/1000, 4 multiplies by 1000/value,
     * and any other mode gives 0. The result never goes below 0. For example, time 400 with value
     * 1500 and mode 3 gives 600; with value 500 and mode 4 it gives 800; with value 500 and mode 2
     * it gives 0.
     */
    public static int applyOffset(int time, int value, int mode) {
        switch (mode) {
            case 0: // set value
                time = value;
                break;
            case 1: // add
                time += value;
                break;
            case 2: // subtract
                time -= value;
                break;
            case 3: // scale by value / 1000
                time = (time * value) / 1000;
                break;
            case 4: // scale by 1000 / value
                // A zero divisor gives 0 rather than throwing, although isValidOp already rejects
                // that pair.
                time = (value != 0) ? (time * 1000) / value : 0;
                break;
            default:
                time = 0;
                break;
        }
        return (time >= 0) ? time : 0;
    }

    /**
     * Reuses one matrix and refits it to the current surface size on every call, so a resized
     * surface needs no extra reset here.
     */
    private Matrix createMatrix(ScaledBitmap bmap) {
        if (baseMatrix == null)
            baseMatrix = new Matrix();
        if (bmap != null)
            fitMatrix(baseMatrix, bmap.getWidth(), bmap.getHeight());
        return baseMatrix;
    }

    /**
     * Builds a wait element from the template: a copy of the template's section with the given
     * timeout, type 8 and variant 1, and no outline or tag. The ids of both the element and the
     * section are set to 0. Returns null when the template has no section, and assignSegmentTypes
     * then fails.
     */
    private static SequenceEvent createSilentElement(int gapMs, SequenceEvent template) {
        if (template == null || template.section == null)
            return null;
        ControlDb.Control cs = new ControlDb.Control(template.section);
        cs.id = 0;
        cs.timeout = gapMs;
        SequenceEvent ev = new SequenceEvent(template);
        ev.id = ev.linkId = 0;
        ev.type = 8;
        ev.flags = ev.number = ev.offset = ev.state = 0;
        ev.variant = 1;
        ev.outline = null;
        ev.tag = null;
        ev.section = cs;
        return ev;
    }

    /**
     * Copies the event and swaps its outline, tag and section for newly constructed copies with id
     * 0. Setting new buffers on the copy's outline therefore leaves the source's outline object
     * alone.
     */
    static SequenceEvent copyElement(SequenceEvent src) {
        if (src == null)
            return null;
        SequenceEvent ev = new SequenceEvent(src);
        ev.id = 0;
        if (ev.outline != null) {
            ev.outline = new RecordTable.Record(src.outline);
            ev.outline.id = 0;
        }
        if (ev.tag != null) {
            ev.tag = new ImageStore.Entry(src.tag, true);
            ev.tag.id = 0;
        }
        if (ev.section != null) {
            ev.section = new ControlDb.Control(src.section);
            ev.section.id = 0;
        }
        return ev;
    }

    /**
     * Returns the first element only when it is a section of type 0, the wait control that can
     * lead a sequence, and null otherwise.
     */
    static SequenceEvent findLeadingElement(ArrayList<SequenceEvent> elements) {
        if (elements == null || elements.size() <= 0)
            return null;
        SequenceEvent first = elements.get(0);
        if (!first.isSectionType() || first.section == null
                || first.section.type != 0)
            return null;
        return first;
    }

    /**
     * lookup picks the background and imageId the patch image. For either one, -2 means the
     * element's own tag and a positive value is a stored row. A patch brings its own base image as
     * the background, dims it with translucent grey and draws the patch into its rect; lookup -8
     * skips the dimming and the patch. If nothing loads, the placeholder scaled to frameSize is
     * used.
     */
    private ScaledBitmap loadFrame(long lookup, long imageId, SequenceEvent element) {
        ScaledBitmap background = null;
        ScaledBitmap patch = null;
        ImageStore.Entry lookupImage = null;
        if (imageId == -2 && element != null) {
            lookupImage = element.tag;
            patch = FingerDatabase.decodeFull(element.tag);
        } else if (imageId > 0) {
            lookupImage = new ImageStore.Entry();
            patch = loadCachedFrame(lookupImage, imageId);
        }
        // Once a patch entry exists, only its base decides the background. The lookup argument is
        // ignored, and an entry without a base ends on the placeholder.
        if (lookupImage != null) {
            if (lookupImage.hasBase()) {
                String key = lookupImage.getBaseFile() != null ? keyForName(imageCache.imagePath(lookupImage))
                        : keyForTime(lookupImage.getBaseId());
                background = imageCache.getCachedBitmap(key);
                if (background == null)
                    background = imageCache.decodeStored(lookupImage);
                if (background != null)
                    imageCache.putBitmap(key, background);
            }
        } else if (lookup == -2) {
            background = FingerDatabase.decodeFull(element.tag);
        } else if (lookup > 0) {
            background = loadCachedFrame(new ImageStore.Entry(), lookup);
        }
        if (background == null)
            background = new ScaledBitmap();
        if (background.bitmap == null)
            background = new ScaledBitmap(
                    Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(),
                            R.drawable.nullbg, decodeOptions),
                            frameSize.x, frameSize.y, false));
        // Trims the image cache after each load, since every frame change can add bitmaps to it.
        imageCache.trimCaches(true);
        // The background is copied to a mutable ARGB_8888 bitmap before drawing on it, so the
        // cached bitmap stays as it was.
        if (patch != null && patch.bitmap != null && lookupImage != null) {
            background = background.copy(Bitmap.Config.ARGB_8888, true);
            if (lookup != -8) {
                Canvas cvs = new Canvas(background.bitmap);
                cvs.drawColor(Color.argb(0xC0, 128, 128, 128),
                        PorterDuff.Mode.SRC_OVER);
                // The rect is in full-resolution pixels and the background may be stored
                // downscaled. With scale 2, a rect of 200,100,600,300 becomes 100,50,300,150.
                Rect mask = lookupImage.getRect();
                if (mask != null && background.scale > 1)
                    mask.set(mask.left / background.scale, mask.top / background.scale,
                            mask.right / background.scale, mask.bottom / background.scale);
                cvs.drawBitmap(patch.bitmap, null, mask, null);
            }
        }
        return background;
    }

    /**
     * On a cache hit only the row's info is read into image, so callers still get its rect and
     * base. On a miss the database is opened with 500, read, released with clearBusy and the
     * decoded bitmap is cached. If it can't be opened, null is returned.
     */
    private ScaledBitmap loadCachedFrame(ImageStore.Entry image, long imageId) {
        if (image == null)
            return null;
        String key = keyForTime(imageId);
        ScaledBitmap bitmap = imageCache.getCachedBitmap(key);
        if (bitmap == null) {
            if (imageCache.openWritable(500)) {
                if (imageCache.readImageRow(image, imageId))
                    bitmap = FingerDatabase.decodeFull(image);
                imageCache.clearBusy();
                if (bitmap != null)
                    imageCache.putBitmap(key, bitmap);
            }
        } else
            imageCache.readImageInfo(image, imageId);
        return bitmap;
    }

    /**
     * Ids and file paths share the "trk_" prefix, so both kinds of key go into the same named
     * cache.
     */
    private String keyForTime(long markerTime) {
        return FingerDatabase.makeNamedImageKey("trk_" + markerTime, 0, 0);
    }

    private String keyForName(String tag) {
        return FingerDatabase.makeNamedImageKey("trk_" + tag, 0, 0);
    }

    /**
     * Lists the indexes of strokes whose length, from start to touch time, lies between the
     * bounds, counting negative lengths as 0. A negative bound is not checked. For lengths 100,
     * 500, 900 with bounds 200 and 800 the result is [1]. Returns null for fewer than two strokes
     * or when nothing matches.
     */
    public static ArrayList<Integer> findSplitCandidates(ArrayList<SequenceEvent> elements,
                                                         ArrayList<TouchReplayRenderer.Stroke> strokes,
                                                         int minDuration, int maxDuration) {
        if (strokes == null || strokes.size() <= 1 || elements == null)
            return null;
        ArrayList<Integer> hits = new ArrayList<Integer>();
        int lastIndex = strokes.size() - 1;
        for (int i = 0; i <= lastIndex; i++) {
            TouchReplayRenderer.Stroke curr = strokes.get(i);
            if (curr == null)
                continue;
            int len = (int) (curr.touchTime - curr.startTime);
            if (len < 0)
                len = 0;
            if (isInRange(len, minDuration, maxDuration))
                hits.add(i);
        }
        return (hits.size() > 0) ? hits : null;
    }

    /**
     * Returns split boundaries as stroke indexes. The list always starts with 0, ends with the
     * stroke count, and has a boundary before each stroke that starts a new part. A stroke starts
     * a new part when its own length (start to touch time) exceeds waitThreshold, or when the time
     * gathered since the last boundary exceeds replayThreshold. With useTouchKey, it also starts
     * one when its flags differ from the previous stroke's. A negative threshold switches that
     * test off. Stroke 0 never starts a part. Returns null with fewer than two strokes or when no
     * boundary was added, so a non-null result always has at least three entries.
     */
    public static ArrayList<Integer> findSplitPoints(ArrayList<SequenceEvent> elements,
                                                     ArrayList<TouchReplayRenderer.Stroke> strokes,
                                                     int waitThreshold, int replayThreshold, boolean useTouchKey) {
        if (strokes == null || strokes.size() <= 1 || elements == null)
            return null;
        int lastIndex = strokes.size() - 1;
        ArrayList<Integer> points = new ArrayList<Integer>();
        // gap is the time since the last boundary, each stroke adding its length and its silence
        // after the touch. It is tested before the current stroke is added, so the stroke after
        // the one that crossed the limit opens the new part. With limit 1000 and strokes of
        // 300+300 ms, gap reaches 1200 after stroke 1, so stroke 2 starts a part.
        int gap = 0;
        int prevId = 0;
        // The list opens with 0 so that each part runs from one boundary up to, but not including,
        // the next.
        points.add(0);
        for (int i = 0; i <= lastIndex; i++) {
            TouchReplayRenderer.Stroke curr = strokes.get(i);
            if (curr == null)
                continue;
            int len = (int) (curr.touchTime - curr.startTime);
            int silence = (int) (curr.endTime - curr.touchTime);
            int trkId = curr.flags;
            if (len < 0)
                len = 0;
            if (silence < 0)
                silence = 0;
            boolean shouldBreak = false;
            if (waitThreshold >= 0 && len > waitThreshold)
                shouldBreak = true;
            if (!shouldBreak && replayThreshold >= 0 && gap > replayThreshold)
                shouldBreak = true;
            if (!shouldBreak && useTouchKey && trkId != prevId)
                shouldBreak = true;
            if (shouldBreak && i > 0) {
                if (!points.contains(i))
                    points.add(i);
                gap = 0;
            }
            // Adding the current stroke after the reset means a new part's gap already includes
            // its own first stroke.
            gap += len + silence;
            prevId = trkId;
        }
        // The closing entry is the stroke count. A list of only [0, count] means no split and is
        // reported as null.
        points.add(lastIndex + 1);
        return (points.size() > 2) ? points : null;
    }

    /**
     * Returns a new list of copied elements in which the first event of every stroke in playRange
     * has its timing changed by applyOffset. The stroke indexes point into the input list and
     * still fit the copies, because copying keeps the order. Returns null for an invalid
     * value/mode pair or an empty range.
     */
    static ArrayList<SequenceEvent> rescaleSegments(ArrayList<SequenceEvent> elements,
                                                    ArrayList<TouchReplayRenderer.Stroke> strokes, ArrayList<Integer> playRange, int value,
                                                    int valueType) {
        if (!isValidOp(value, valueType))
            return null;
        if (playRange == null || playRange.size() <= 0)
            return null;
        ArrayList<SequenceEvent> output = new ArrayList<SequenceEvent>();
        int sz = elements.size();
        for (int i = 0; i < sz; i++)
            output.add(copyElement(elements.get(i)));
        int last = playRange.size();
        for (int i = 0; i < last; i++) {
            TouchReplayRenderer.Stroke curr = strokes.get(playRange.get(i));
            if (curr == null)
                continue;
            SequenceEvent ev = output.get(curr.startElement);
            if (!ev.isRecord() || ev.outline.buf == null)
                continue;
            // The first event of a record flagged basic has no wait of its own; its wait belongs
            // to the element before it, so it is left alone.
            if (curr.startEvent == 0 && ev.isBasicFlagged())
                continue;
            EffectBuffer eb = new EffectBuffer(ev.outline.buf);
            int delta = 0;
            int newTime;
            // At event 0 the buffer delay itself is replaced and recTime is reread from the
            // buffer. Later events are shifted instead, and recTime moves by the same amount.
            if (curr.startEvent == 0) {
                newTime = applyOffset(eb.getDelay(), value, valueType);
                eb.setDelay(newTime, 0);
                ev.outline.buf = eb.getData();
                ev.outline.startTime = newTime;
                ev.outline.recTime = eb.getDuration();
            } else if (curr.startEvent > 0) {
                EffectBuffer.InputEvent2 ie = eb.getEvent(curr.startEvent);
                if (ie == null)
                    continue;
                newTime = applyOffset(ie.microseconds, value, valueType);
                // delta is the change to this one event. For example, 200000 scaled with mode 3
                // and value 500 becomes 100000, so recTime drops by 100000.
                delta = newTime - ie.microseconds;
                ie.microseconds = newTime;
                eb.setEvent(curr.startEvent, ie);
                ev.outline.buf = eb.getData();
                ev.outline.recTime += delta;
            } else {
                continue;
            }
            ev.outline.computeHash();
        }
        return output;
    }

    /**
     * Selects an element and also moves the seek bar selection to that element's time span.
     */
    private void seekToElement(int index, boolean forward) {
        selectElement(index, forward, true);
    }

    /**
     * index -1 or any index past the end selects the whole sequence, and any index below -1
     * selects the last element. The start skips non-basic records and type-8 wait sections in the
     * given direction. A wait control followed by basic records grows to the end of that run, and
     * a record of type 1 grows over its type-2 records to the closing one. The frame, icons and
     * overlay are then loaded for the new start.
     */
    private void selectElement(int index, boolean forward, boolean applyRange) {
        SequenceEvent first;
        int start, end;
        boolean waitRange = true;
        if (elements != null && elements.size() > 0) {
            int left = index;
            if (index < -1)
                left = elements.size() - 1;
            if (elements.size() <= left)
                left = -1;
            // Skipping past either end leaves left at -1, which selects the whole sequence.
            if (left >= 0 && elements.size() > left) {
                while (true) {
                    first = elements.get(left);
                    // skip non-basic records and silent gaps
                    if (first.isRecord() && !first.isBasic()
                            || first.isSectionType() && first.section != null
                            && first.section.type == 8) {
                        if (forward)
                            left++;
                        else
                            left--;
                        if (left >= 0 && left < elements.size())
                            continue;
                        left = -1;
                    }
                    // include a preceding wait control when moving backwards
                    if (!forward && first.isBasic() && left > 0) {
                        SequenceEvent prev = elements.get(left - 1);
                        if (prev != null && prev.isSectionType() && prev.section != null
                                && prev.section.type == 0) {
                            left--;
                            first = prev;
                        }
                    }
                    break;
                }
            } else
                first = null;
            // find end of range
            if (left < elements.size() - 1 && first != null && first.isSectionType()
                    && first.section != null && first.section.type == 0) {
                // The run ends at a record of type 0 (single) or 3 (last), as set by
                // assignSegmentTypes. For example, [wait, rec1, rec2, rec3, wait] chosen at 0
                // selects 0..3.
                int select = left + 1;
                first = elements.get(select);
                if (first.isBasic()) {
                    // search for end
                    while (first.type != 0 && first.type != 3) {
                        select++;
                        if (select >= elements.size()) {
                            select = elements.size() - 1;
                            break;
                        }
                        first = elements.get(select);
                    }
                    start = left;
                    end = select;
                } else {
                    start = left;
                    end = start;
                    waitRange = false;
                }
            } else {
                // For a record run the range ends at the first record that isn't type 2, so the
                // closing type-3 record is included.
                if (left < elements.size() - 1 && first != null && first.type == 1) {
                    int select = left + 1;
                    while (true) {
                        first = elements.get(select);
                        if (first.type != 2)
                            break;
                        select++;
                        if (select >= elements.size()) {
                            select = elements.size() - 1;
                            break;
                        }
                    }
                    start = left;
                    end = select;
                } else {
                    start = left;
                    end = start;
                }
                waitRange = false;
            }
        } else {
            first = null;
            waitRange = false;
            start = -1;
            end = -1;
        }
        // An unchanged range keeps the current frame, overlay and seek bar, so stepping onto the
        // same stroke causes no reload.
        if (start == selectedStartIndex && end == selectedEndIndex)
            return;
        // The draw anchor is dropped when the selection moves from or to the whole sequence.
        if (start == -1 || selectedStartIndex == -1)
            touchAnchor = null;
        SequenceEvent element;
        if (elements != null && start >= 0 && start < elements.size()) {
            SequenceEvent curr = elements.get(start);
            if (curr != null) {
                // select icon + status icon
                int icon;
                // Non-record elements outside a wait range show their own icon. Records and wait
                // runs show the app icon, and a play status icon only when
                // replayInfo.hasFlag100000() holds.
                if (!curr.isRecord() && !waitRange) {
                    iconRes = curr.getIconRes();
                    icon = replayInfo.hasFlag100000() ? curr.getDuration() : 0;
                } else {
                    iconRes = -2;
                    icon = replayInfo.hasFlag100000() ? R.drawable.ic_play : 0;
                }
                statusIcon = icon;
                // Locked elements get a dark round status background, with the wait icon as the
                // default status icon.
                statusBackground = curr.isLocked() ? R.drawable.sel_flatblack_round : 0;
                if (statusBackground > 0 && statusIcon == 0)
                    statusIcon = R.drawable.ic_edit_wait;
                if (curr.section != null) {
                    iconLabel = curr.section.pkg;
                    iconSubLabel = curr.section.cls;
                }
            }
            element = curr;
        } else
            element = first;

        // For the whole sequence the background comes from replayInfo.modified when it is
        // positive, and the labels come from replayInfo.
        if (start == -1) {
            long imageId = replayInfo.modified > 0 ? replayInfo.modified : -1L;
            elementFrame = loadFrame(imageId, -1L, null);
            iconRes = -2;
            statusIcon = statusBackground = 0;
            iconLabel = replayInfo.packageName;
            iconSubLabel = replayInfo.className;
            currentStart = imageId;
            currentEnd = -1L;
            if (overlayFrame != null)
                overlayFrame.eraseColor(0);
            end = -1;
        } else if (elementTimes != null && sourceTimes != null
                && (elementTimes[start] != currentStart || sourceTimes[start] != currentEnd)) {
            // Reloads only when the start element's background or patch id differs from the frame
            // already shown, and clears the overlay because it was drawn for the old frame.
            elementFrame = loadFrame(elementTimes[start], sourceTimes[start], element);
            currentStart = elementTimes[start];
            currentEnd = sourceTimes[start];
            if (overlayFrame != null)
                overlayFrame.eraseColor(0);
        }
        if (elementFrame == null)
            elementFrame = loadFrame(-1L, -1L, null);

        // The overlay is as large as the frame at full resolution, width and height times scale.
        // It grows to the larger size in each direction but is never shrunk.
        if (overlayFrame == null || overlayFrame.bitmap == null) {
            overlayFrame = new ScaledBitmap(Bitmap.createBitmap(
                    elementFrame.getWidth() * elementFrame.scale,
                    elementFrame.getHeight() * elementFrame.scale, Bitmap.Config.ARGB_8888));
        } else if (overlayFrame.getWidth() < elementFrame.getWidth() * elementFrame.scale
                || overlayFrame.getHeight() < elementFrame.getHeight() * elementFrame.scale) {
            int w = Math.max(overlayFrame.getWidth(), elementFrame.getWidth() * elementFrame.scale);
            int h = Math.max(overlayFrame.getHeight(), elementFrame.getHeight() * elementFrame.scale);
            overlayFrame.recycle();
            overlayFrame = null;
            overlayFrame = new ScaledBitmap(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
        }

        // The time span runs from the start element's offset to the next element's offset after
        // end, or to the total time for the last element. With elementStarts [0, 500, 1200, 2000],
        // start 1 and end 2 give 500..2000.
        if (applyRange) {
            if (start != -1 && elementStarts != null && start >= 0
                    && elementStarts.length > start) {
                if ((end + 1) < elementStarts.length) // set end to next
                    setSelection(elementStarts[start], elementStarts[end + 1]);
                else
                    setSelection(elementStarts[start], getTotalTime());
            } else
                setSelection(0, getTotalTime());
        }
        // A whole-element selection has no event subrange, so the event indexes are reset.
        selectedSubIndex = 0;
        selectedSplitIndex = -1;
        selectedStartIndex = start;
        selectedEndIndex = end;
        updateOverlayMatrix();
    }

    /**
     * Renders the overlay first so that the current playback frame is in it before compositing.
     * The background is fitted through baseMatrix, with grey where there is none, and the overlay
     * through overlayMatrix.
     */
    private void drawFrames(Canvas cvs, boolean showPlayhead) {
        if (cvs == null)
            return;
        cvs.save();
        updateOverlay(showPlayhead);
        if (overlayMatrix == null)
            updateOverlayMatrix();
        if (elementFrame != null && elementFrame.bitmap != null)
            cvs.drawBitmap(elementFrame.bitmap, createMatrix(elementFrame), paint);
        else
            cvs.drawARGB(255, 128, 128, 128); // 50% Gray
        if (overlayFrame != null && overlayFrame.bitmap != null)
            cvs.drawBitmap(overlayFrame.bitmap, overlayMatrix, paint);
        cvs.restore();
    }

    /**
     * For a nonzero rotation the bitmap is first rotated about its centre and moved back to the
     * origin. For rotations 1 and 3 its width and height swap. It is then scaled to fit inside the
     * surface, keeping its aspect, and centred. For example, surface 1080x1920, bitmap 720x1280
     * and rotation 0 give scale 1.5 and offsets 0,0.
     */
    private void fitMatrix(Matrix m, int w, int h) {
        if (m == null)
            return;
        m.reset();
        int surfW = surfaceView.getWidth();
        int surfH = surfaceView.getHeight();
        if (rotation != 0) {
            if (rotation == 2)
                m.preTranslate(w / 2, h / 2);
            else
                m.preTranslate(h / 2, w / 2);
            m.preRotate(-AndroidUtils.rotationToDegrees(rotation));
            m.preTranslate(-w / 2, -h / 2);
        }
        float scale;
        float dx, dy;
        if (rotation == 0 || rotation == 2) {
            scale = Math.min((float) surfW / (float) w, (float) surfH / (float) h);
            dx = (surfW - scale * w) * 0.5f + 0.5f;
            dy = (surfH - scale * h) * 0.5f + 0.5f;
        } else {
            scale = Math.min((float) surfW / (float) h, (float) surfH / (float) w);
            dx = (surfW - scale * h) * 0.5f + 0.5f;
            dy = (surfH - scale * w) * 0.5f + 0.5f;
        }
        // Adding 0.5 before the int cast rounds the centring offset to the nearest pixel.
        m.postScale(scale, scale);
        m.postTranslate((int) dx, (int) dy);
    }

    /**
     * Any pending selection move is dropped first, so only the latest seek bar change takes
     * effect.
     */
    private void onSelectionChanged(RangeSeekBar<?> o, long minValue, long maxValue, boolean updateSelection) {
        if (o == seekBar) {
            handler.removeCallbacks(playSelectionLoop);
            if (updateSelection) {
                setSelection(minValue, maxValue);
                handler.post(playSelectionOnce);
            } else
                handler.post(playSelectionLoop);
        }
    }

    /**
     * Walks the elements carrying two values forward: the background id (starting at
     * replayInfo.modified) and the patch id set by the element before. Each slot first takes the
     * carried values and the running start time. A section of type 1 or 12 with an image becomes
     * the patch source for the elements after it; any other section with an image becomes the new
     * background. The total time then sets the seek bar range before the element is selected.
     */
    private boolean buildTimeline(int selectIndex) {
        if (replayInfo == null)
            return false;
        if (elements == null || elements.size() <= 0)
            return false;
        int len = elements.size();
        elementTimes = new long[len];
        sourceTimes = new long[len];
        elementStarts = new long[len];
        long lastTime = replayInfo.modified;
        Arrays.fill(elementTimes, lastTime);
        Arrays.fill(sourceTimes, -1L);
        Arrays.fill(elementStarts, 0L);
        long lastSource = -1L;
        long total = 0L;
        for (int off = 0; off < len; off++) {
            SequenceEvent xw = elements.get(off);
            elementTimes[off] = lastTime;
            sourceTimes[off] = lastSource;
            elementStarts[off] = total;
            if (xw == null)
                continue;
            long currTime;
            if (xw.isSectionType()) {
                ControlDb.Control cs = xw.section;
                // Sections of type 1 and 12 supply a patch. A type-12 section without an image or
                // tag supplies none.
                boolean found = cs != null && (cs.type == 1 || cs.type == 12);
                if (cs != null && cs.imgId > 0L)
                    currTime = cs.imgId;
                else if (xw.tag != null)
                    currTime = -2L;
                else {
                    if (cs != null && cs.type == 12)
                        found = false;
                    currTime = -1L;
                }
                if (found) {
                    sourceTimes[off] = currTime;
                    if (cs != null && cs.type == 12) {
                        // -8 tells loadFrame to show the patch entry's base without dimming or the
                        // patch.
                        elementTimes[off] = -8L;
                        lastTime = -8L;
                    }
                } else if (currTime > 0L) {
                    // A new background clears the carried patch, so later elements are drawn
                    // without the earlier patch.
                    elementTimes[off] = currTime;
                    sourceTimes[off] = -1L;
                    lastTime = currTime;
                    currTime = -1L;
                } else {
                    // A section that only inherits a positive patch id shows that patch's base the
                    // undimmed -8 way.
                    if (sourceTimes[off] > 0L)
                        elementTimes[off] = -8L;
                    currTime = lastSource;
                }
            } else
                currTime = lastSource;
            // Element durations add up to the total, so elementStarts holds a plain running
            // offset.
            total += TouchReplayRenderer.strokeDuration(xw);
            lastSource = currTime;
        }
        setTotalTime(total);
        seekToElement(selectIndex, true);
        return true;
    }

    /**
     * Allows modes 0 to 4, rejects a zero divisor for mode 4, and allows negative values only for
     * add and subtract.
     */
    public static boolean isValidOp(int value, int valueType) {
        if (valueType < 0 || valueType > 4)
            return false;
        if (value == 0 && valueType == 4)
            return false;
        if (value < 0 && (valueType != 1 && valueType != 2))
            return false;
        return true;
    }

    /**
     * A touch during playback only stops it and is consumed. Otherwise a short tap with no drag on
     * an unedited track closes the view, and a move of more than 24 density units drags the
     * selected strokes. A second pointer switches to pinch panning.
     */
    private boolean handleCanvasTouch(MotionEvent me) {
        int dx, dy, evn;
        long now = System.currentTimeMillis();
        if (playing) {
            stopPlay();
            handler.removeCallbacks(seekForward);
            handler.removeCallbacks(seekBack);
            handler.removeCallbacks(playSelectionLoop);
            updateControls();
            AndroidUtils.showToast(handler, getContext(),
                    getResources().getText(R.string.toast_replaystopped) + replayInfo.name);
            return true;
        }
        // These local deltaX/deltaY are distances from the touch origin, used only for the drag
        // threshold. The pending pan fields have the same names.
        evn = me.getActionMasked();
        dx = (int) me.getRawX();
        dy = (int) me.getRawY();
        int deltaX = Math.abs(touchOrigin.x - dx);
        int deltaY = Math.abs(touchOrigin.y - dy);
        int ptrCount = me.getPointerCount();
        Rect delta = new Rect();
        // The switch falls through on purpose: DOWN and MOVE go on to pan, while UP ends the pinch
        // and every other action returns.
        if (isPinching) {
            switch (evn) {
                case MotionEvent.ACTION_DOWN:
                    isPinching = true;
                case MotionEvent.ACTION_MOVE:
                    break;
                case MotionEvent.ACTION_UP:
                    isPinching = false;
                default:
                    return true;
            }
            if (ptrCount > 1) {
                delta.set((int) me.getX(0), (int) me.getY(0),
                        (int) me.getX(1), (int) me.getY(1));
                delta.sort();
                int moveX = 0, moveY = 0;
                // A pinch pans vertically only if its rect is taller than two thirds of its width,
                // and horizontally only if it is wider than two thirds of its height. A 100x300
                // rect gives vertical movement only. Both edges' shifts are added, so the pan is
                // about twice the finger movement.
                if (pinchRect.height() * 3 > pinchRect.width() * 2)
                    moveY = (delta.top - pinchRect.top) + (delta.bottom - pinchRect.bottom);
                if (pinchRect.width() * 3 > pinchRect.height() * 2)
                    moveX = (delta.left - pinchRect.left) + (delta.right - pinchRect.right);
                panBy(moveX, moveY);
            }
        } else {
            switch (evn) {
                case MotionEvent.ACTION_DOWN:
                    isDragging = false;
                    downTime = now;
                    touchOrigin.set(dx, dy);
                    break;
                case MotionEvent.ACTION_UP:
                    // A tap is shorter than 300 ms with no drag. Closing is skipped once the track
                    // is edited, so changes aren't lost by a stray tap.
                    if (!isDragging && (now - downTime) < 300 && !isEdited()) {
                        if (closeListener != null) {
                            closeListener.onClick(TrackEditView.this);
                            break;
                        }
                    }
                    isDragging = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!isDragging) {
                        // Crossing the threshold captures the selected strokes' bounds once. Later
                        // moves pan against that snapshot.
                        if (deltaX > ((int) (density * 24.0)) || deltaY > ((int) (density * 24.0))) {
                            isDragging = true;
                            handler.removeCallbacks(panStep);
                            computeBounds(getSelectedStartTime(), getSelectedEndTime());
                        } else
                            break;
                    }
                    // panBy gets the total offset from the touch origin, not a per-event step, and
                    // turns it into an increment.
                    panBy(dx - touchOrigin.x, dy - touchOrigin.y);
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // The starting rect of the two pointers is the reference for all later pinch
                    // moves.
                    if (ptrCount > 1) {
                        handler.removeCallbacks(panStep);
                        computeBounds(getSelectedStartTime(), getSelectedEndTime());
                        pinchRect.set((int) me.getX(0), (int) me.getY(0),
                                (int) me.getX(1), (int) me.getY(1));
                        pinchRect.sort();
                        isPinching = true;
                    }
                    break;
            }
        }
        return true;
    }

    /**
     * Labels record runs: a lone record becomes 0, and a run becomes 1, 2 … 2, 3. Any non-record
     * ends the run. For example, [wait, rec, rec, rec, wait, rec] gives the records 1, 2, 3 and 0.
     */
    static boolean assignSegmentTypes(ArrayList<SequenceEvent> elements,
                                      SequenceEvent template) {
        SequenceEvent prev = null;
        SequenceEvent curr = null;
        if (elements == null || elements.size() <= 0)
            return false;
        // check for missing first wait
        curr = elements.get(0);
        int count = 0;
        // A list that starts with a record gets a new leading element, built from the template,
        // whose timeout is the record's first delay. The record gives that delay up and is flagged
        // basic (no wait of its own), so the wait is played and counted once.
        if (curr.isRecord() && curr.outline.buf != null) {
            EffectBuffer eb = new EffectBuffer(curr.outline.buf);
            int delay = eb.getDelay();
            curr.flags |= 0x1000000; // set basic flagged
            eb.setDelay(0, 0);
            curr.outline.buf = eb.getData();
            curr.outline.startTime = 0;
            curr.outline.computeHash();
            curr = createSilentElement(delay, template);
            if (curr == null)
                return false;
            elements.add(0, curr);
        }
        // set selection indexes
        int len = elements.size();
        // count is the record's position in the current run. Whenever the run ends, the last
        // record seen is fixed up: 1 becomes 0 and 2 becomes 3.
        for (int i = 0; i < len; i++) {
            curr = elements.get(i);
            if (curr.isRecord()) {
                if (count != 0)
                    curr.type = 2;
                else
                    curr.type = 1;
                count++;
            } else {
                if (prev != null) {
                    switch (prev.type) {
                        case 1:
                            prev.type = 0;
                            break;
                        case 2:
                            prev.type = 3;
                            break;
                    }
                }
                count = 0; // reset
            }
            prev = curr;
        }
        // A list ending in a record never meets a non-record after it, so its last run is closed
        // here.
        if (prev != null && curr.isRecord()) {
            switch (prev.type) {
                case 1:
                    prev.type = 0;
                    break;
                case 2:
                    prev.type = 3;
                    break;
            }
        }
        return true;
    }

    /**
     * Scales the starting waits of the strokes selStart..selEnd, or of all strokes when both are
     * negative. A stroke's wait is either a wait section's timeout or the delay of its record's
     * first event, and the leading wait's timeout is scaled too when the range starts at stroke 0.
     * scaledElements, when given, limits the edit to the listed stroke indexes other than 0.
     */
    static boolean scaleSelectedRange(ArrayList<SequenceEvent> elements,
                                      ArrayList<TouchReplayRenderer.Stroke> strokes, int selStart, int selEnd, int value,
                                      int valueType, ArrayList<Integer> scaledElements) {
        if (!isValidOp(value, valueType))
            return false;
        if (strokes == null || elements == null)
            return false;
        int first;
        if (selStart < 0 && selEnd < 0) { // adjust all
            first = 0;
            selEnd = strokes.size() - 1;
        } else
            first = selStart;
        if (selEnd < 0)
            selEnd = first;
        boolean adjustSection;
        SequenceEvent leadEvent = findLeadingElement(elements);
        // The leading wait is scaled here only when the range starts exactly at stroke 0 and no
        // filter list is given.
        if (scaledElements != null && scaledElements.size() != 0)
            adjustSection = false;
        else if (selStart != 0)
            adjustSection = false;
        else if (leadEvent == null)
            adjustSection = false;
        else {
            leadEvent.section.timeout = applyOffset(leadEvent.section.timeout, value, valueType);
            adjustSection = true;
        }
        for (int i = first; i <= selEnd; i++) {
            TouchReplayRenderer.Stroke curr = strokes.get(i);
            if (curr == null)
                continue;
            if (scaledElements != null) {
                boolean ok = (i != 0 && scaledElements.contains(i));
                if (!ok)
                    continue;
            }
            SequenceEvent ev = elements.get(curr.startElement);
            if (ev.isSectionType() && ev.section != null && ev.section.type == 0) {
                ev.section.timeout = applyOffset(ev.section.timeout, value, valueType);
                continue;
            }
            if (!ev.isRecord() || ev.outline.buf == null)
                continue;
            EffectBuffer eb = new EffectBuffer(ev.outline.buf);
            if (curr.startEvent == 0) {
                // When the leading wait was scaled, the first stroke's basic-flagged record gets
                // its wait from that wait, so scaling its delay too would change the same wait
                // twice.
                if (i == first && adjustSection && ev.isBasicFlagged())
                    adjustSection = false;
                else {
                    int newTime = applyOffset(eb.getDelay(), value, valueType);
                    // A basic record keeps the basic flag only while its delay is 0. A positive
                    // new delay clears the flag, so the record then waits on its own.
                    if (ev.isBasic()) {
                        if (newTime > 0)
                            ev.flags &= 0xfeffffff; // unset basic flag
                        else
                            ev.flags |= 0x1000000; // set basic flag
                    }
                    eb.setDelay(newTime, 0);
                    ev.outline.buf = eb.getData();
                    ev.outline.startTime = eb.getDelay();
                    ev.outline.computeHash();
                }
            } else {
                // Later events are shifted, and recTime moves by the same delta so the record's
                // length stays right.
                EffectBuffer.InputEvent2 ie = eb.getEvent(curr.startEvent);
                int newTime = applyOffset(ie.microseconds, value, valueType);
                int delta = newTime - ie.microseconds;
                ie.microseconds = newTime;
                eb.setEvent(curr.startEvent, ie);
                ev.outline.buf = eb.getData();
                ev.outline.recTime = ev.outline.recTime + delta;
                ev.outline.computeHash();
            }
        }
        return true;
    }

    /**
     * Appends to dstElements the elements covered by strokes selStart..selEnd. A record covered
     * whole is appended as the same object, and a stroke that starts mid-record gets a sliced
     * copy. When a stroke ends before the last event of its end element, that element is held back
     * (skipElement, siftFrom, sliceStart) until a later stroke either continues in it or the loop
     * ends. The list is then labelled by assignSegmentTypes, using the source's leading wait as
     * the template.
     */
    static boolean extractSegments(ArrayList<SequenceEvent> dstElements,
                                   ArrayList<SequenceEvent> srcElements, ArrayList<TouchReplayRenderer.Stroke> strokes,
                                   int selStart, int selEnd) {
        SequenceEvent lastElement;
        EffectBuffer xb;
        // siftFrom is the first event to keep from the held element, with 0 meaning from its
        // start. sliceStart is the last event of the stroke ending inside it. -1 in all three
        // means nothing is held.
        int skipElement = -1, siftFrom = 1;
        int sliceStart = -1;
        if (dstElements == null)
            return false;
        if (selEnd < 0)
            selEnd = selStart;
        for (int i = selStart; i <= selEnd; i++) {
            TouchReplayRenderer.Stroke curr = strokes.get(i);
            if (curr == null)
                continue;
            for (int a = curr.startElement; a <= curr.endElement; a++) {
                SequenceEvent ev = srcElements.get(a);
                if (!ev.isRecord() || ev.outline.buf == null)
                    continue;
                EffectBuffer eb = new EffectBuffer(ev.outline.buf);
                int count = eb.getCount();
                // This stroke starts inside its first record.
                if (curr.startEvent != 0 && a <= curr.startElement) {
                    // The previous stroke ended inside this element. If this one ends inside it
                    // too, only the end point moves; otherwise the held element is emitted from
                    // siftFrom onward.
                    if (skipElement == a) {
                        if (a >= curr.endElement && curr.endEvent < (count - 1)) {
                            sliceStart = curr.endEvent;
                            continue; // at split point - continue advancing
                        }
                        if (siftFrom == 0)
                            dstElements.add(ev);
                        else {
                            lastElement = copyElement(ev);
                            xb = eb.slice(siftFrom, -1);
                            lastElement.outline.buf = xb.getData();
                            lastElement.outline.startTime = xb.getDelay();
                            lastElement.outline.recTime = xb.getDuration();
                            lastElement.outline.computeHash();
                            dstElements.add(lastElement);
                        }
                    } else {
                        // Both start and end fall inside one record, so it is held with the slice
                        // start and end remembered.
                        if (a >= curr.endElement && curr.endEvent < (count - 1)) {
                            siftFrom = curr.startEvent;
                            sliceStart = curr.endEvent;
                            skipElement = a;
                            continue; // at split point - continue advancing
                        }
                        lastElement = copyElement(ev);
                        xb = eb.slice(curr.startEvent, -1);
                        lastElement.outline.buf = xb.getData();
                        lastElement.outline.startTime = xb.getDelay();
                        lastElement.outline.recTime = xb.getDuration();
                        lastElement.outline.computeHash();
                        dstElements.add(lastElement);
                    }
                } else {
                    // The stroke ends inside this element, so it is held from event 0 until it is
                    // known where the kept part ends.
                    if (a >= curr.endElement && curr.endEvent < (count - 1)) {
                        // set to start at split delay point
                        sliceStart = curr.endEvent;
                        skipElement = a;
                        siftFrom = 0;
                        continue;
                    }
                    dstElements.add(ev);
                }
                // After any element is appended, nothing is held.
                skipElement = siftFrom = sliceStart = -1;
            }
        }
        // An element still held after the last stroke ends inside that stroke, so it is emitted as
        // the slice siftFrom..sliceStart. This runs only when the held index is above 0.
        if (skipElement > 0) {
            if (siftFrom >= 0 && skipElement < srcElements.size()
                    && srcElements.get(skipElement).isRecord()) {
                TouchReplayRenderer.Stroke curr = strokes.get(selEnd);
                if (curr.endElement == skipElement) {
                    SequenceEvent xw = srcElements.get(skipElement);
                    lastElement = copyElement(xw);
                    EffectBuffer eb = new EffectBuffer(xw.outline.buf);
                    eb = eb.slice(siftFrom, sliceStart);
                    lastElement.outline.buf = eb.getData();
                    lastElement.outline.startTime = eb.getDelay();
                    lastElement.outline.recTime = eb.getDuration();
                    lastElement.outline.computeHash();
                    dstElements.add(lastElement);
                }
            }
        }
        return assignSegmentTypes(dstElements, findLeadingElement(srcElements));
    }

    /**
     * A negative start or an end past the total falls back to the whole range, clears the progress
     * label and disables the seek bar. A valid range moves both thumbs and shows the range labels.
     */
    private void setSelection(long minValue, long maxValue) {
        selectedStartTime = minValue;
        selectedEndTime = maxValue;
        if (minValue < 0 || getTotalTime() < maxValue) {
            progressText.setText("");
            seekBar.setEnabled(false);
            selectedStartTime = 0;
            selectedEndTime = getTotalTime();
            seekBar.setSelectedMinValue(seekBar.getAbsoluteMinValue());
            seekBar.setSelectedMaxValue(seekBar.getAbsoluteMaxValue());
            return;
        }
        seekBar.setEnabled(true);
        seekBar.setSelectedMinValue(selectedStartTime);
        seekBar.setSelectedMaxValue(selectedEndTime);
        updateTimeLabels(minValue, maxValue, true);
    }

    /**
     * During playback the overlay is rendered with the current speed, and with showPieDial it is
     * rendered with playback flagged off. After playback ends it is cleared and the player is
     * restarted on the selection, or on the whole sequence when nothing is selected, then rendered
     * at speed 0. In any other state the overlay is left as it is.
     */
    private void updateOverlay(boolean showPieDial) {
        if (overlayFrame == null || overlayFrame.bitmap == null)
            return;
        if (player == null)
            return;
        Point pt;
        if (playing) {
            pt = player.render(overlayFrame.bitmap, touchAnchor, playbackSpeed, true);
        } else if (showPieDial)
            pt = player.render(overlayFrame.bitmap, touchAnchor, playbackSpeed, false);
        else if (replayFinished) {
            overlayFrame.eraseColor(0); // clear overlay
            if (selectedStartIndex == -1)
                player.restartRange(-1, -1);
            else
                player.restartRange(selectedStartIndex, selectedEndIndex, selectedSubIndex,
                        selectedSplitIndex);
            pt = player.render(overlayFrame.bitmap, touchAnchor, 0, false);
        } else return; // no change in overlay
        // Keeps the returned point for the next render call.
        touchAnchor = pt;
    }

    /**
     * A negative value is never in range, and a negative bound means that side is open.
     */
    private static boolean isInRange(int value, int lower, int upper) {
        if (value < 0)
            return false;
        if (lower >= 0 && value < lower)
            return false;
        if (upper >= 0 && value > upper)
            return false;
        return true;
    }

    /**
     * Turns a screen offset into frame coordinates for the rotation. Rotation 1 maps (dx, dy) to
     * (-dy, dx), 3 to (dy, -dx) and 2 to (-dx, -dy). Taking away the applied base gives the
     * increment: a drag of 50,0 with baseX 30 posts deltaX 20.
     */
    private void panBy(int dx, int dy) {
        int xw;
        switch (rotation) {
            case 1:
                dy = -dy;
                xw = dy;
                dy = dx;
                dx = xw;
                break;
            case 3:
                dx = -dx;
                xw = dy;
                dy = dx;
                dx = xw;
                break;
            case 2: // 180
                dx = -dx;
                dy = -dy;
        }
        deltaX = dx - baseX;
        deltaY = dy - baseY;
        if (deltaX != 0 || deltaY != 0)
            handler.post(panStep);
    }

    /**
     * onState is whether playback was running before the click. A click while finished only
     * rewinds and clears the overlay, so the next click plays. Without a selection the next stroke
     * is selected first.
     */
    private void togglePlay(boolean onState) {
        if (onState)
            stopPlay();
        else if (replayFinished) {
            if (overlayFrame != null)
                overlayFrame.eraseColor(0);
            touchAnchor = null; // clear draw state
            player.restartRange(selectedStartIndex, selectedEndIndex, selectedSubIndex,
                    selectedSplitIndex);
            replayFinished = false;
        } else {
            if (selectedStartIndex == -1)
                selectNext();
            startPlay();
        }
    }

    /**
     * Shows milliseconds as seconds with one decimal, rounded half up, so 1250 shows as 1.3.
     * montoneTime true gives the range form "start-end", false the progress form "elapsed/end".
     */
    private void updateTimeLabels(long minTime, long maxTime, boolean montoneTime) {
        String xw = "" + (((double) minTime) / 1000.0);
        BigDecimal range = new BigDecimal(xw);
        xw = "" + (((double) maxTime) / 1000.0);
        BigDecimal total = new BigDecimal(xw).setScale(1, BigDecimal.ROUND_HALF_UP);
        // set play text
        if (montoneTime) {
            // position at selection range
            progressText.setText(range.setScale(1, BigDecimal.ROUND_HALF_UP).toString() + "-");
            progressMaxText.setText(total.toString()
                    + getResources().getText(R.string.s_secondsshort));
        } else {
            // track current progress
            progressText.setText(range.setScale(1, BigDecimal.ROUND_HALF_UP).toString() + "/");
            progressMaxText.setText(total.toString()
                    + getResources().getText(R.string.s_secondsshort));
        }
    }

    private long getSelectedEndTime() {
        return selectedEndTime;
    }

    private long getSelectedStartTime() {
        return selectedStartTime;
    }

    private long getTotalTime() {
        return totalTime;
    }

    /**
     * Rebuilds the strokes from the current elements, marks each stroke's touch-to-end span on the
     * seek bar and makes a new player over the elements. Any change to elements has to be followed
     * by this, or the stroke element and event indexes no longer match. Returns false without
     * strokes and then leaves the old player in place.
     */
    private boolean prepareStrokes() {
        strokes = TouchReplayRenderer.buildStrokes(elements, traceSettings);
        if (strokes == null || strokes.size() <= 0)
            return false;
        ArrayList<Long[]> ranges = new ArrayList<Long[]>();
        int sz = strokes.size();
        for (int i = 0; i < sz; i++) {
            TouchReplayRenderer.Stroke curr = strokes.get(i);
            final Long[] range = {curr.touchTime, curr.endTime};
            ranges.add(range);
        }
        seekBar.setRangeArea(ranges);
        player = new TouchReplayRenderer(elements, getContext(), traceSettings, rotation,
                null, null);
        return true;
    }

    /**
     * A new matrix each time, left as identity when there is no overlay yet.
     */
    private void updateOverlayMatrix() {
        overlayMatrix = new Matrix();
        if (overlayFrame == null)
            return;
        fitMatrix(overlayMatrix, overlayFrame.getWidth(), overlayFrame.getHeight());
    }

    private boolean isPlaybackIdle() {
        if (player == null)
            return true;
        return (!player.isRunning());
    }

    /**
     * The seek bar's absolute range becomes 0..time, with notices sent while dragging.
     */
    private void setTotalTime(long time) {
        totalTime = time;
        seekBar.setRange(Long.valueOf(0), Long.valueOf(time));
        seekBar.setNotifyWhileDragging(true);
    }

    /**
     * isTouchedOnly means a thumb is still being held, so the player follows without committing
     * the selection.
     */
    @Override
    public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Long minValue,
                  Long maxValue, boolean isTouchedOnly) {
        if (isTouchedOnly)
            onSelectionChanged(bar, minValue, maxValue, false);
        else
            onSelectionChanged(bar, minValue, maxValue, true);
    }

    /**
     * The pending tick is removed first so at most one is queued. The first five frames after a
     * surface change are cleared to transparent before drawing. If the canvas can't be locked, no
     * tick is scheduled and playback stops advancing until the next redraw.
     */
    protected void redrawSurface(boolean isPlayhead) {
        playheadVisible = isPlayhead;
        handler.removeCallbacks(playTick);
        SurfaceHolder holder = surfaceView.getHolder();
        Canvas cvs = holder.lockCanvas();
        if (cvs != null) {
            try {
                if (frameCount < 5) {
                    cvs.drawColor(Color.argb(0, 0, 0, 0), PorterDuff.Mode.CLEAR);
                    frameCount++;
                }
                drawFrames(cvs, isPlayhead);
            } finally {
                holder.unlockCanvasAndPost(cvs);
            }
            if (playing)
                handler.postDelayed(playTick, 80);
        }
    }

    public boolean isEdited() {
        return edited;
    }

    /**
     * Resets the pan state, then gathers the union of the bounds of the strokes nearest to
     * start..end and the largest anchor x and y among them. Returns false when no stroke has
     * bounds, and moveSelection then refuses to move.
     */
    boolean computeBounds(long start, long end) {
        strokeBounds = null;
        maxBounds = null;
        deltaY = deltaX = baseY = baseX = 0;
        startIndex = endIndex = -1;
        if (strokes == null || elements == null)
            return false;
        startIndex = TouchReplayRenderer.findNearestStroke(strokes, start, true);
        if (startIndex < 0)
            return false;
        endIndex = TouchReplayRenderer.findNearestStroke(strokes, end, false);
        if (endIndex < 0)
            endIndex = startIndex;
        for (int i = startIndex; i <= endIndex; i++) {
            TouchReplayRenderer.Stroke stroke = strokes.get(i);
            if (stroke == null)
                continue;
            if (stroke.hasBounds()) {
                if (strokeBounds == null)
                    strokeBounds = new Rect(stroke.bounds);
                else
                    strokeBounds.union(stroke.bounds);
            }
            if (stroke.anchor != null) {
                if (maxBounds == null)
                    maxBounds = new Point(stroke.anchor);
                else {
                    if (maxBounds.x < stroke.anchor.x)
                        maxBounds.x = stroke.anchor.x;
                    if (maxBounds.y < stroke.anchor.y)
                        maxBounds.y = stroke.anchor.y;
                }
            }
        }
        if (strokeBounds == null)
            return false;
        strokeBounds.sort();
        return true;
    }

    /**
     * Scales the waits of the strokes nearest to start..end, then rebuilds the timeline before the
     * strokes so the seek bar range and stroke times match the edited buffers. The changed
     * selection is then replayed once.
     */
    boolean applyRangeEdit(long start, long end, int value, int valueType) {
        if (!isValidOp(value, valueType))
            return false;
        if (strokes == null || elements == null)
            return false;
        int selStart = TouchReplayRenderer.findNearestStroke(strokes, start, true);
        int selEnd = TouchReplayRenderer.findNearestStroke(strokes, end, false);
        if (!scaleSelectedRange(elements, strokes, selStart, selEnd, value, valueType, null))
            return false;
        edited = true;
        buildTimeline(-1);
        prepareStrokes();
        updateControls();
        handler.post(playSelectionOnce);
        return true;
    }

    /**
     * Maps the times to the nearest strokes and selects the exact element and event bounds of
     * those strokes. At time 0 a leading wait control is included from element 0. baseTime becomes
     * the range's start so playTick can show the elapsed time. With updateRange false the seek bar
     * selection snaps to the strokes' times.
     */
    boolean selectAndSeek(long start, long end, boolean updateRange) {
        if (strokes == null)
            return false;
        int selStart = TouchReplayRenderer.findNearestStroke(strokes, start, true);
        int selEnd = TouchReplayRenderer.findNearestStroke(strokes, end, false);
        if (selStart < 0)
            return false;
        // selectElement runs first to load the frame and icons, and its indexes are then replaced
        // by the stroke's own bounds.
        TouchReplayRenderer.Stroke strokePath = strokes.get(selStart);
        selectElement(strokePath.startElement, false, false);
        selectedStartIndex = strokePath.startElement;
        selectedEndIndex = strokePath.endElement;
        selectedSubIndex = strokePath.startEvent;
        selectedSplitIndex = strokePath.endEvent;
        long strokeStart = strokePath.startTime;
        long strokeEnd = strokePath.endTime;

        SequenceEvent first = elements.get(0);
        if (start == 0 && first.isSectionType() && first.section != null
                && first.section.type == 0) {
            // playing from start at the leading wait control
            selectedStartIndex = 0;
            selectedSubIndex = 0;
            strokeStart = 0;
        }
        if (selEnd >= 0) {
            strokePath = strokes.get(selEnd);
            selectedEndIndex = strokePath.endElement;
            selectedSplitIndex = strokePath.endEvent;
            strokeEnd = strokePath.endTime;
        }
        // seek to position
        baseTime = strokeStart;
        player.restartRange(selectedStartIndex, selectedEndIndex, selectedSubIndex, selectedSplitIndex);
        // The start offset is the end stroke's end time minus the start element's offset, divided
        // by the speed: with 500, 2300 and speed 1 the player starts at 1800.
        if (elementStarts != null && selectedStartIndex >= 0
                && selectedStartIndex < elementStarts.length)
            player.start((strokePath.endTime - elementStarts[selectedStartIndex]) / playbackSpeed);
        if (!updateRange)
            setSelection(strokeStart, strokeEnd); // set time range subselection
        return true;
    }

    /**
     * Needs the views from onFinishInflate, because building the timeline writes to the seek bar.
     * The rotation is set before the timeline is built. After a successful build the state is
     * reset to stopped, finished and unedited, so the first draw rewinds the player onto the
     * selection.
     */
    public boolean bindTrack(FingerDatabase imageDb, FunctionInfo file,
                             ArrayList<SequenceEvent> elements, int selectedIndex,
                             Point screen, int rotation, SharedPreferences settings, SharedPreferences traceSettings) {
        imageCache = imageDb;
        replayInfo = file;
        this.settings = settings;
        this.traceSettings = traceSettings;
        this.elements = elements;
        frameSize = screen;
        setRotation(rotation);
        if (!buildTimeline(selectedIndex))
            return false;
        if (!prepareStrokes())
            return false;
        playing = false;
        replayFinished = true;
        edited = false;
        splitIndexes = null;
        if (initialized)
            updateControls(); // update interface icons
        return true;
    }

    /**
     * Stops at false when the start time matches no stroke, and otherwise adds the segments for
     * the nearest strokes.
     */
    boolean collectSegments(ArrayList<SequenceEvent> dstElements, long start, long end) {
        int selStart = TouchReplayRenderer.findNearestStroke(strokes, start, true);
        if (selStart < 0)
            return false;
        int selEnd = TouchReplayRenderer.findNearestStroke(strokes, end, false);
        return extractSegments(dstElements, elements, strokes, selStart, selEnd);
    }

    // Redraw the current frame of the replay sequence if possible
    protected void redraw() {
        redrawSurface(false);
    }

    /**
     * Stops playback, resets the speed to 1 and drops the draw anchor before seeking. If no stroke
     * is found it falls back to elements 0 up to the last element starting before start. With
     * elementStarts [0, 400, 900] and start 600 that is 0..1, and the player starts at 600.
     */
    void seekToRange(long start, long end, boolean selectOnly) {
        stopPlay();
        playbackSpeed = 1;
        touchAnchor = null;
        if (!selectAndSeek(start, end, selectOnly)) {
            // fall back to the elements starting before the requested time
            selectedStartIndex = selectedEndIndex = selectedSubIndex = 0;
            selectedSplitIndex = -1;
            if (elementStarts != null) {
                for (int i = elementStarts.length - 1; i >= 0; i--) {
                    selectedEndIndex = i;
                    if (elementStarts[i] < start)
                        break;
                }
                if (selectedStartIndex >= 0 && selectedStartIndex < elementStarts.length)
                    baseTime = elementStarts[selectedStartIndex];
            }
            player.restartRange(selectedStartIndex, selectedEndIndex);
            player.start((start - baseTime) / playbackSpeed);
        }
        if (overlayFrame != null)
            overlayFrame.eraseColor(0);
        replayFinished = false;
    }

    /**
     * Moves the strokes chosen by computeBounds by a pixel offset, clamped so their union stays
     * between 0 and maxBounds when the offset applied so far is counted. With strokeBounds.left
     * 20, baseX 0 and deltaX -50 the move becomes -20. Every X and Y axis event inside each
     * stroke's event span is shifted, the buffers are rewritten, and the track is marked edited.
     */
    boolean moveSelection(int deltaX, int deltaY) {
        int offsetT, offsetB, moved;
        if (strokes == null || elements == null)
            return false;
        if (strokeBounds == null || startIndex < 0)
            return false;
        if (endIndex < 0)
            endIndex = startIndex;
        // check bounds
        if (baseX + deltaX + strokeBounds.left < 0)
            deltaX = -(baseX + strokeBounds.left);
        if (baseY + deltaY + strokeBounds.top < 0)
            deltaY = -(baseY + strokeBounds.top);
        if (maxBounds != null) {
            if (baseX + deltaX + strokeBounds.right > maxBounds.x)
                deltaX = maxBounds.x - (baseX + strokeBounds.right);
            if (baseY + deltaY + strokeBounds.bottom > maxBounds.y)
                deltaY = maxBounds.y - (baseY + strokeBounds.bottom);
        }
        if (deltaX == 0 && deltaY == 0)
            return true; // ok - no change
        // strokeBounds itself is never offset, so baseX/baseY are what track where the strokes are
        // now.
        baseX += deltaX;
        baseY += deltaY;
        EffectBuffer.InputEvent2 ie = new EffectBuffer.InputEvent2();
        for (int i = startIndex; i <= endIndex; i++) {
            TouchReplayRenderer.Stroke curr = strokes.get(i);
            if (curr == null)
                continue;
            // offset input event
            curr.bounds.offset(deltaX, deltaY);
            for (int a = curr.startElement; a <= curr.endElement; a++) {
                SequenceEvent ev = elements.get(a);
                if (!ev.isRecord() || ev.outline.buf == null)
                    continue;
                EffectBuffer eb = new EffectBuffer(ev.outline.buf);
                // Within each record only the stroke's events are shifted: from startEvent in its
                // first element to endEvent in its last, and every event in the records between.
                offsetT = eb.getCount() - 1;
                offsetB = (a == curr.startElement) ? curr.startEvent : 0;
                if (a == curr.endElement)
                    offsetT = curr.endEvent;
                // translate events
                for (int c = offsetB; c <= offsetT; c++) {
                    if (!eb.readEvent(ie, c))
                        continue;
                    if (ie.isXAxis())
                        moved = ie.value + deltaX;
                    else if (ie.isYAxis())
                        moved = ie.value + deltaY;
                    else
                        continue;
                    ie.value = moved;
                    eb.setEvent(c, ie);
                }
                ev.outline.buf = eb.getData();
                ev.outline.computeHash();
            }
        }
        edited = true;
        player.clearPoints();
        redraw();
        return true;
    }

    /**
     * Sums, or averages when average is true, the starting waits of the strokes nearest to
     * selStart..selEnd. A selection starting at time 0 with a leading wait counts that timeout
     * first and skips the first stroke's own delay. Basic-flagged records add nothing. For
     * example, a lead of 1000 and waits of 200 and 300 average to 500. Returns -1 without strokes
     * or a start stroke.
     */
    int averageWait(long selStart, long selEnd, boolean average) {
        int waitAverage, waitCount = 1;
        boolean clearFirst;
        if (strokes == null || elements == null)
            return -1;
        int start = TouchReplayRenderer.findNearestStroke(strokes, selStart, true);
        if (start < 0)
            return -1;
        int end = TouchReplayRenderer.findNearestStroke(strokes, selEnd, false);
        if (end < 0)
            end = start;
        SequenceEvent leadWait = getFirstWaitControlElement();
        if (getSelectedStartTime() == 0 && leadWait != null) {
            waitAverage = leadWait.section.timeout;
            clearFirst = true;
        } else {
            waitAverage = 0;
            clearFirst = false;
            waitCount = 0;
        }
        for (int i = start; i <= end; i++) {
            TouchReplayRenderer.Stroke stroke = strokes.get(i);
            if (stroke == null)
                continue;
            SequenceEvent ev = elements.get(stroke.startElement);
            int targetOffset;
            if (ev.isSectionType() && ev.section != null
                    && ev.section.type == 0) {
                targetOffset = ev.section.timeout;
            } else {
                if (!ev.isRecord() || ev.outline.buf == null)
                    continue;
                EffectBuffer eb = new EffectBuffer(ev.outline.buf);
                if (stroke.startEvent == 0) {
                    if (i == start && clearFirst) {
                        clearFirst = false;
                        continue;
                    }
                    // A basic-flagged record's wait lives in the element before it, which is
                    // counted there if selected.
                    if (ev.isBasicFlagged())
                        continue;
                    targetOffset = eb.getDelay();
                } else {
                    EffectBuffer.InputEvent2 ie = eb.getEvent(stroke.startEvent);
                    if (ie == null)
                        continue;
                    targetOffset = ie.microseconds;
                }
            }
            waitAverage += targetOffset;
            waitCount++;
        }
        // A zero count returns the sum, 0, instead of dividing by zero.
        if (!average || waitCount <= 0)
            return waitAverage; // sum of the waits
        waitAverage = waitAverage / waitCount;
        return waitAverage;
    }

    /**
     * From the whole range it selects the first stroke. Otherwise it selects the stroke after the
     * one containing the selection's end, and the whole range after the last stroke.
     * replayFinished makes the next draw rewind the player onto the new selection.
     */
    boolean selectNext() {
        stopPlay();
        if (strokes == null)
            return false;
        if (overlayFrame != null)
            overlayFrame.eraseColor(0); // reset overlay
        TouchReplayRenderer.Stroke stroke = strokes.get(strokes.size() - 1);
        long minTime = 0;
        long maxTime = stroke.endTime;
        if (getSelectedStartTime() != 0 || getSelectedEndTime() < maxTime) {
            int selStart = TouchReplayRenderer.findStrokeIndex(strokes, getSelectedEndTime());
            selStart = selStart + 1;
            if (selStart < strokes.size()) {
                stroke = strokes.get(selStart);
                minTime = stroke.startTime + 1;
                maxTime = stroke.endTime;
            } else {
                minTime = 0;
                maxTime = getTotalTime();
            }
        } else {
            // select first stroke
            stroke = strokes.get(0);
            minTime = stroke.startTime;
            maxTime = stroke.endTime;
        }
        selectAndSeek(minTime, maxTime, false);
        replayFinished = true;
        return true;
    }

    /**
     * The reverse of selectNext: from the whole range it selects the last stroke, and from the
     * first stroke it goes back to the whole range.
     */
    boolean selectPrevious() {
        stopPlay();
        if (strokes == null)
            return false;
        if (overlayFrame != null)
            overlayFrame.eraseColor(0); // reset overlay
        TouchReplayRenderer.Stroke stroke = strokes.get(strokes.size() - 1);
        long minTime = 0;
        long maxTime = stroke.endTime;
        if (getSelectedStartTime() != 0 || getSelectedEndTime() < maxTime) {
            int selStart = TouchReplayRenderer.findStrokeIndex(strokes, getSelectedEndTime());
            if (selStart == 0) {
                minTime = 0;
                maxTime = getTotalTime();
            } else {
                stroke = strokes.get(selStart - 1);
                minTime = stroke.startTime + 1;
                maxTime = stroke.endTime;
            }
        } else {
            stroke = strokes.get(strokes.size() - 1);
            minTime = stroke.startTime + 1;
            maxTime = stroke.endTime;
        }
        selectAndSeek(minTime, maxTime, false);
        replayFinished = true;
        return true;
    }

    /**
     * Shows the play button and speed for the current state. When stopped it also writes the
     * selection back to the seek bar, which puts back the range labels that playTick replaced with
     * progress.
     */
    void updateControls() {
        if (playing) {
            playButton.setImageResource(R.drawable.ic_edit_wait);
            speedText.setText(playbackSpeed + "x");
        } else {
            int resId = (replayFinished) ? R.drawable.ic_okstop : R.drawable.ic_play;
            playButton.setImageResource(resId);
            speedText.setText("");
            setSelection(getSelectedStartTime(), getSelectedEndTime());
        }
        titleView.setText(baseTitle); // synchronize views
        summaryView.setText(subTitle);
        if (iconRes == -2) {
            Drawable icon = getAppInfo().getIcon(iconSubLabel, iconLabel);
            if (icon != null)
                iconButton.setImageDrawable(icon);
            else
                iconButton.setImageResource(R.drawable.sel_flatblack_round);
        } else if (iconRes == -3) {
            iconButton.setImageResource(R.drawable.ic_crop);
        } else if (iconRes > 0) {
            iconButton.setImageResource(iconRes);
        }
        iconView.setBackgroundResource(statusBackground);
        iconView.setImageResource(statusIcon);
        // Icons not yet cached are requested in the background, and the next updateControls can
        // show them.
        if (getAppInfo().hasPendingRequests())
            getAppInfo().loadPending(); // schedule any pending app info requests
    }

    /**
     * Resumes the player if it can, otherwise restarts it on the current selection. It returns
     * early without playing if neither works. The first tick is posted at once.
     */
    public void startPlay() {
        if (player == null)
            return;
        if (!player.resume()) {
            if (!player.restartRange(selectedStartIndex, selectedEndIndex, selectedSubIndex,
                    selectedSplitIndex))
                return;
        }
        playing = true;
        playStartMillis = System.currentTimeMillis();
        handler.post(playTick);
    }

    /**
     * Only clears the flag and the queued tick. The player isn't called here, so startPlay can
     * later try player.resume().
     */
    public void stopPlay() {
        playing = false;
        handler.removeCallbacks(playTick);
    }

    /**
     * The cache instance is kept once it has been found. A null result isn't kept, so the next
     * call tries again.
     */
    protected AppInfoCache getAppInfo() {
        if (appInfo != null)
            return appInfo;
        appInfo = AppInfoCache.getInstance(getContext());
        if (appInfo == null)
            return null;
        return appInfo;
    }

    SequenceEvent getFirstWaitControlElement() {
        // find starting wait value
        return findLeadingElement(elements);
    }

    ArrayList<SequenceEvent> getSeqElements() {
        return elements;
    }

    ArrayList<Integer> getSplitIndex() {
        return splitIndexes;
    }

    ArrayList<TouchReplayRenderer.Stroke> getStrokes() {
        return strokes;
    }

    void showMenu() {
        MenuListener menuListener = new MenuListener();
        MenuHelper.showMenu(iconButton, R.menu.trackedit, null, menuListener);
    }

    /**
     * Needs a selection smaller than the whole track. It builds the boundaries: the first stroke,
     * the selection's first stroke if it comes later, one past the selection's last stroke, and
     * one past the last stroke if the selection ends earlier. With selectStart 0, selection
     * strokes 3..5 and selectEnd 9 the listener gets [0, 3, 6, 10].
     */
    boolean showSplitDialog() {
        if (splitListener == null)
            return false;
        if (dialog != null && dialog.isShowing())
            return true; // ok - still working
        if (getSelectedStartTime() == 0 && getSelectedEndTime() == getTotalTime()) {
            AndroidUtils.showToast(handler, getContext(), R.string.toast_selecttimerangetosplit);
            return false;
        }
        if (strokes == null || elements == null)
            return false;
        // split at range selection values
        final int selectStart = TouchReplayRenderer.findNearestStroke(strokes, 0, true);
        final int prunstart = TouchReplayRenderer.findNearestStroke(strokes, getSelectedStartTime(), true);
        final int prunend = TouchReplayRenderer.findNearestStroke(strokes, getSelectedEndTime(), false);
        final int selectEnd = TouchReplayRenderer.findNearestStroke(strokes, getTotalTime(), false);
        dialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.s_menu_splitselectedunselected)
                .setMessage(R.string.s_dialog_confirmsplitclose)
                .setCancelable(true)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.apply, new Dialog.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dlg, int i) {
                        if (dialogHandled)
                            return; // already handled
                        dialogHandled = true;
                        dialog.dismiss();
                        splitIndexes = new ArrayList<Integer>();
                        splitIndexes.add(selectStart);
                        if (selectStart < prunstart)
                            splitIndexes.add(prunstart);
                        splitIndexes.add(prunend + 1);
                        if (prunend < selectEnd)
                            splitIndexes.add(selectEnd + 1);
                        if (splitListener != null)
                            splitListener.onSplit(splitIndexes);
                    }
                }).create();
        dialog.setCanceledOnTouchOutside(true);
        dialogHandled = false;
        dialog.show();
        return true;
    }

    boolean showSplitTraceDialog() {
        if (dialog != null && dialog.isShowing())
            return true; // ok - still working
        if (strokes == null || elements == null)
            return false;
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final EditSplitView splitEditor = (EditSplitView) inflater.inflate(
                R.layout.editsplittrace, null);
        splitEditor.setTitle(R.string.s_dialog_splittrace);
        // The editor is set up from the shared settings under "trk". The positive button and the
        // keyboard's done or go action both apply its fields and pass findSplitPoints' result to
        // the listener.
        splitEditor.init(settings, "trk");
        dialog = new AlertDialog.Builder(getContext())
                .setView(splitEditor)
                .setCancelable(true)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int i) {
                        if (dialogHandled)
                            return; // already handled
                        dialogHandled = true;
                        splitEditor.applyFields();
                        dialog.dismiss();
                        splitIndexes = findSplitPoints(elements, strokes, splitEditor.effectiveWaitMs(-1),
                                splitEditor.effectiveElapsedMs(-1), splitEditor.getUseTouchKey());
                        if (splitListener != null)
                            splitListener.onSplit(splitIndexes);
                    }
                }).create();
        dialog.setCanceledOnTouchOutside(true);
        // handle soft keyboard events
        splitEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
                    if (dialogHandled)
                        return true;
                    dialogHandled = true;
                    splitEditor.applyFields();
                    dialog.dismiss();
                    splitIndexes = findSplitPoints(elements, strokes, splitEditor.effectiveWaitMs(-1),
                            splitEditor.effectiveElapsedMs(-1), splitEditor.getUseTouchKey());
                    if (splitListener != null)
                        splitListener.onSplit(splitIndexes);
                    return true;
                }
                return false;
            }
        });
        dialogHandled = false;
        dialog.show();
        return true;
    }

    /**
     * Keeps only the selected strokes. A selection starting at 0 keeps the leading wait as the
     * same object in first place, and otherwise extractSegments may add a new wait built from it.
     * The list that results replaces elements and is rebuilt like any other edit.
     */
    boolean clipSelected() {
        if (dialog != null && dialog.isShowing())
            return true; // ok - still working
        if (getSelectedStartTime() == 0 && getSelectedEndTime() == getTotalTime()) {
            AndroidUtils.showToast(handler, getContext(), R.string.toast_selecttimerangetoclip);
            return false;
        }
        if (strokes == null || elements == null)
            return false;
        ArrayList<SequenceEvent> clipped = new ArrayList<SequenceEvent>();
        SequenceEvent leadWait = getFirstWaitControlElement(); // find starting wait value
        if (getSelectedStartTime() == 0 && leadWait != null)
            clipped.add(leadWait);
        if (!collectSegments(clipped, getSelectedStartTime(), getSelectedEndTime()))
            return false;
        // update screen
        elements = clipped;
        edited = true;
        buildTimeline(-1);
        prepareStrokes();
        updateControls();
        handler.post(playSelectionOnce);
        return true;
    }

    /**
     * Opens with the selection's average wait filled in. The chosen value and mode are passed to
     * applyOffset through applyRangeEdit over the same range.
     */
    boolean showSetWaitDialog() {
        if (dialog != null && dialog.isShowing())
            return true; // ok - still working
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final EditWaitView waitEditor = (EditWaitView) inflater.inflate(
                R.layout.editwait, null);
        int waitMs = averageWait(getSelectedStartTime(), getSelectedEndTime(), true);
        waitEditor.setTitle(R.string.s_dialog_adjustsingleplaywait);
        waitEditor.setWaitMode(waitMs, 0);
        waitEditor.hideMultiPanel();
        dialog = new AlertDialog.Builder(getContext())
                .setView(waitEditor)
                .setCancelable(true)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.apply, new Dialog.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dlg, int i) {
                        if (dialogHandled)
                            return; // already handled
                        dialogHandled = true;
                        dialog.dismiss();
                        applyRangeEdit(getSelectedStartTime(), getSelectedEndTime(),
                                waitEditor.getMilliValue(), waitEditor.getMode());
                    }
                }).create();
        dialog.setCanceledOnTouchOutside(true);
        // handle soft keyboard events
        waitEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
                    if (dialogHandled)
                        return true;
                    dialogHandled = true;
                    dialog.dismiss();
                    applyRangeEdit(getSelectedStartTime(), getSelectedEndTime(),
                            waitEditor.getMilliValue(), waitEditor.getMode());
                    return true;
                }
                return false;
            }
        });
        dialogHandled = false;
        dialog.show();
        return true;
    }

    /**
     * Opens with the summed wait from the selection start with -1 as the end, and applies the
     * chosen value with the same -1 end.
     */
    boolean showSetFirstWaitDialog() {
        if (dialog != null && dialog.isShowing())
            return true; // ok - still working
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final EditWaitView waitEditor = (EditWaitView) inflater.inflate(
                R.layout.editwait, null);
        int waitMs = averageWait(getSelectedStartTime(), -1, false);
        waitEditor.setTitle(R.string.s_menu_setfirstwait);
        waitEditor.setWaitMode(waitMs, 0);
        waitEditor.hideMultiPanel();
        dialog = new AlertDialog.Builder(getContext())
                .setIcon(ControlDb.Control.typeEditIcon(0))
                .setView(waitEditor)
                .setCancelable(true)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.apply, new Dialog.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dlg, int i) {
                        if (dialogHandled)
                            return; // already handled
                        dialogHandled = true;
                        dialog.dismiss();
                        applyRangeEdit(getSelectedStartTime(), -1,
                                waitEditor.getMilliValue(), waitEditor.getMode());
                    }
                }).create();
        dialog.setCanceledOnTouchOutside(true);
        // handle soft keyboard events
        waitEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
                    if (dialogHandled)
                        return true;
                    dialogHandled = true;
                    dialog.dismiss();
                    applyRangeEdit(getSelectedStartTime(), -1,
                            waitEditor.getMilliValue(), waitEditor.getMode());
                    return true;
                }
                return false;
            }
        });
        dialogHandled = false;
        dialog.show();
        return true;
    }

    /**
     * Any click cancels press-and-hold stepping and selection moves and stops playback first.
     * wasPlaying keeps the earlier state, so the play button acts as a toggle and the icon changes
     * speed during playback.
     */
    @Override
    public void onClick(View v) {
        handler.removeCallbacks(seekForward);
        handler.removeCallbacks(seekBack);
        handler.removeCallbacks(playSelectionLoop);
        boolean wasPlaying = playing;
        stopPlay();
        long now = System.currentTimeMillis();
        if (v == playButton) {
            // The 300 ms guard shares lastClickTime with the seek buttons, so quick mixed presses
            // are ignored.
            if (lastClickTime + 300 <= now) {
                lastClickTime = now;
                togglePlay(wasPlaying);
                updateControls();
                redraw();
            }
        } else if (v == iconButton || v == menuLayout) {
            // Speeds go 1, 2, 3, 5, 10 and back to 1, and playback resumes at the new speed.
            if (wasPlaying) {
                switch (playbackSpeed) {
                    case 1:
                        playbackSpeed = 2;
                        break;
                    case 2:
                        playbackSpeed = 3;
                        break;
                    case 3:
                        playbackSpeed = 5;
                        break;
                    case 5:
                        playbackSpeed = 10;
                        break;
                    default:
                        playbackSpeed = 1;
                }
                startPlay();
            } else
                showMenu();
            updateControls();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawFrames(canvas, playheadVisible);
        super.onDraw(canvas);
    }

    /**
     * Binds the child views and listeners. The back and forward buttons use touch events so
     * holding them keeps stepping. The surface is drawn on top of the window with an RGBA format,
     * so cleared pixels are transparent. Only then is initialized set, which lets bindTrack
     * refresh the controls.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // find controls
        titleView = (TextView) findViewById(R.id.title);
        summaryView = (TextView) findViewById(R.id.summary);
        speedText = (TextView) findViewById(R.id.text_fplay);
        progressMaxText = (TextView) findViewById(R.id.tv_progressmax);
        progressText = (TextView) findViewById(R.id.tv_progress);
        iconView = (ImageView) findViewById(R.id.iview_icon);
        menuLayout = (LinearLayout) findViewById(R.id.ll_menu);
        iconButton = (ImageButton) findViewById(R.id.ibutton_icon);
        backButton = (ImageButton) findViewById(R.id.button_back);
        playButton = (ImageButton) findViewById(R.id.button_play);
        forwardButton = (ImageButton) findViewById(R.id.button_forward);
        surfaceView = (SurfaceView) findViewById(R.id.surfview);
        seekBar = (RangeSeekBar<Long>) findViewById(R.id.seekBar);
        menuLayout.setOnClickListener(this);
        iconButton.setOnClickListener(this);
        surfaceView.setOnTouchListener(this);
        backButton.setOnTouchListener(this);
        playButton.setOnClickListener(this);
        forwardButton.setOnTouchListener(this);
        surfaceView.setZOrderOnTop(true);
        surfaceView.getHolder().setFormat(PixelFormat.RGBA_8888);
        surfaceView.getHolder().addCallback(this);
        // setup boundary seekbar
        seekBar.init();
        seekBar.setOnRangeSeekBarChangeListener(this);
        initialized = true;
        updateControls();  // sync setting
        redraw();
    }

    /**
     * The canvas gets every surface touch. For the seek buttons, ACTION_UP ends repeating, and
     * ACTION_DOWN starts it unless it comes within 300 ms of the last click.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v == surfaceView)
            return handleCanvasTouch(event);
        long now = System.currentTimeMillis();
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            handler.removeCallbacks(seekForward);
            handler.removeCallbacks(seekBack);
            handler.removeCallbacks(playSelectionLoop);
            return true;
        }
        if (event.getActionMasked() != MotionEvent.ACTION_DOWN)
            return true;
        if (lastClickTime + 300 > now)
            return true;
        lastClickTime = now;
        if (v == forwardButton)
            handler.post(seekForward);
        else if (v == backButton)
            handler.post(seekBack);
        return true;
    }

    /**
     * Set the initial text for the title entry.
     */
    public void setBaseTitle(CharSequence text) {
        baseTitle = text;
    }

    /**
     * Dropping both matrices makes the next draw refit them to the new size. Resetting frameCount
     * clears the next five frames.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // reset surface
        baseMatrix = overlayMatrix = null;
        frameCount = 0;
        updateControls();
        redraw();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    /**
     * Stopping playback keeps playTick from trying to draw on a surface that is gone.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopPlay();
    }

    void setOnCloseListener(OnClickListener l) {
        closeListener = l;
    }

    /**
     * Set rotation for the {@link TrackEditView} surface.
     */
    public void setRotation(int rot) {
        rotation = rot;
    }

    /**
     * Set the initial text for the summary entry.
     */
    public void setSubTitle(CharSequence text) {
        subTitle = text;
    }

    /**
     * Sends each menu item to its dialog or action, and always reports the selection as handled.
     */
    private class MenuListener implements MenuHelper.MenuSelectListener {
        public MenuListener() {
        }

        @Override
        public boolean onMenuItemSelected(View anchor, int itemId,
                                          CharSequence itemTitle, boolean longClick) {
            if (itemId == R.id.menu_setfirstwait)
                showSetFirstWaitDialog();
            else if (itemId == R.id.menu_setselectwait)
                showSetWaitDialog();
            else if (itemId == R.id.menu_clipselected)
                clipSelected();
            else if (itemId == R.id.menu_splitselectedunselected)
                showSplitDialog();
            else if (itemId == R.id.menu_splitdetail)
                showSplitTraceDialog();
            return true;
        }
    }
}
