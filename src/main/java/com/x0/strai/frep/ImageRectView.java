/*
 * Shows an image on a SurfaceView at a pan offset (origin) and a quarter-turn rotation, and lets
 * touch gestures place a selection rectangle, one or two points with optional intermediate points,
 * a pivot handle, or paint into an editable alpha mask. Selection, handles and intermediates are
 * kept in view coordinates with origin added, and toImagePoint, toImageRect, mapRect and the
 * setReal* methods convert between them and image coordinates. onTouchEvent routes each event by
 * mode and rectMode to one handler. Handlers record touchDown, dragStartRect, multiStartRect and
 * savedOrigin on the down event and compute later moves from those snapshots. Changes are reported
 * through the two listeners, and redraws go through the throttled requestRedraw. setImage must run
 * before any conversion or touch, because most of these methods dereference image without a check.
 */
package com.x0.strai.frep;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;

/**
 * Surface view that shows an image and lets the user pick a rectangle, points
 * or a mask area on it.
 */
public class ImageRectView extends SurfaceView implements SurfaceHolder.Callback, View.OnKeyListener {
    /**
     * Receives the selection converted to image coordinates, as returned by clampRect or clipRect,
     * after touch gestures and autoMatchRect. onIntermediatesChanged is called after
     * addIntermediate and removeIntermediate.
     */
    public interface OnRectChangedListener {
        void onRectChanged(ImageRectView sender, Rect newLocation);

        void onIntermediatesChanged(ImageRectView sender);
    }

    /**
     * Receives the image pixel under the pivot or center handle. updateColor calls it only when
     * that value differs from the last one reported.
     */
    public interface OnColorChangedListener {
        void onColorChanged(ImageRectView sender, int color);
    }

    /**
     * The displayed image. setImage may replace the caller's object with a mutable ARGB_8888 copy,
     * so later code never writes into a bitmap that cannot be changed.
     */
    ScaledBitmap image;
    /**
     * Mask with the same width and height as the image bitmap, recreated opaque white by
     * rebuildBitmaps. It is drawn over the image with a DST_IN paint, so any pixel painted to
     * alpha 0 here becomes transparent in the preview and in exportResult.
     */
    Bitmap editBitmap;
    /**
     * External mask accepted by setSelectionMask. rebuildBitmaps stamps it into editBitmap at
     * maskRect.
     */
    Bitmap selectionMask;
    /**
     * selectionRect is the selection in view coordinates. dragStartRect is the selection at
     * touch-down, or the sorted box spanned by two fingers once the second finger lands.
     * multiStartRect is the selection or pivot at that moment. pivotRect is a zero-size rectangle
     * whose left/top is the center handle, and pivotRectCache holds that handle in image
     * coordinates.
     */
    Rect selectionRect, dragStartRect, multiStartRect, pivotRect, pivotRectCache;
    Rect maskRect;
    Paint normalRectPaint, matchRectPaint, bitmapPaint, maskXferPaint,
            maskBlendPaint, shadePaint;
    Paint ovalModePaint, rotatedModePaint, guidePaint;
    Paint transparentPaint, fillPaint, handlePaint, edgeHandlePaint, dashPaint,
            intermediateHandlePaint, intermediateLinePaint;
    private Paint activePaint = null;
    /**
     * touchDown holds raw screen coordinates at touch-down in the gesture handlers, but a
     * mask-bitmap point in handleRectDraw. origin is the view position added to every image
     * coordinate, savedOrigin is origin at the start of a pan, and viewCenter is half the surface
     * size.
     */
    Point touchDown, origin, savedOrigin, viewCenter;
    /**
     * Intermediate points in view coordinates, between the start and end of the path. Entries may
     * be null and every loop skips them. The backup list keeps the positions taken at touch-down
     * so drags are computed from fixed values.
     */
    ArrayList<Point> intermediatePoints, intermediatePointsBackup;
    /**
     * Per-gesture flags. multiTouch stays set from the second finger down until the next
     * ACTION_UP. rectOverflows is set when the selection is wider or taller than half the surface.
     */
    boolean touchOnRect, touchOnCorner, dragged, multiTouch, rectOverflows, maskPending;
    /**
     * Selects the touch handler and overlay. onTouchEvent sends 1 to onRectTouch, 2 to
     * onCornerTouch and 5 to onPointTouch, and every other value to the rectMode-based handling.
     */
    int mode = 0;
    /**
     * Quarter-turn index passed to AndroidUtils. For values 1 and 3, clampOffset and drawOverlay
     * swap the image width and height.
     */
    int rotation = 0;

    /**
     * Defaults only; init replaces the radii with values scaled by display density, and setImage
     * divides touchRadius by the image scale when the scale is above 1.
     */
    float handleRadius = 3.0F, touchRadius = 24.0F, density = 1.5F, centerRadius = 15.0F;
    Matrix matrix;

    /**
     * RECT_NORMAL, RECT_OVAL or RECT_ROTATED, advanced in that order by cycleRectMode.
     */
    private int rectMode = 0;
    /**
     * Guide flags are set by autoMatchRect and drawn as dashed lines in rotated mode. rectChanging
     * is set whenever clampRect or clipRect runs, and it hides the match outline in mode 3 until
     * setImage or a silent setter clears it.
     */
    boolean guideLeft, guideTop, guideRight, guideBottom, rectChanging;
    /**
     * modified decides whether editBitmap is composited in the preview and in exports.
     * prevModified is the value saved with savedMask, so that restoring the mask also restores the
     * flag.
     */
    boolean modified, prevModified;

    /**
     * Time in milliseconds of the last actual draw, read by requestRedraw to throttle drawing.
     */
    long lastRedraw;
    /**
     * Search hash for autoMatchRect, built on first use and dropped by setImage.
     */
    private byte[] matchData;
    /**
     * ALPHA_8 snapshot of editBitmap that applyMaskToBitmap copies back.
     */
    private Bitmap savedMask;

    /**
     * Every constructor ends in init, which reads display metrics from resources and sets up the
     * paints, points and rectangles that the other methods need to exist.
     */
    public ImageRectView(Context context) {
        super(context);
        init();
    }

    public ImageRectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ImageRectView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Returns defValue when no bitmap is loaded or the point falls outside the image after
     * conversion. For example, with origin (100,50) and rotation 0, a view point (130,60) maps to
     * image point (30,10).
     */
    private int pixelAt(int x, int y, int defValue) {
        if (image == null || image.bitmap == null)
            return defValue;
        Point test = toImagePoint(x, y);
        if (test.x < 0 || test.y < 0 || test.x >= image.getScaledWidth()
                || test.y >= image.getScaledHeight())
            return defValue;
        else
            return image.getPixel(test.x, test.y);
    }

    /**
     * Subtracts origin, then undoes the display rotation with the five-argument rotatePoint, the
     * form this class uses for view-to-image mapping. Requires image to be non-null.
     */
    private Point toImagePoint(int x, int y) {
        Point p = new Point();
        p.set(x, y);
        p.offset(-origin.x, -origin.y);
        AndroidUtils.rotatePoint(p, rotation, image.getScaledWidth(),
                image.getScaledHeight(), rotation);
        return p;
    }

    /**
     * Shrinks the longer side to the shorter one, keeping the center. For width 100 and height 60,
     * adjust is 20: left moves in by 20 and right by 20, giving width 60. When height is larger,
     * adjust is negative, so subtracting it from top and adding it to bottom pulls both edges
     * inward.
     */
    private void squareRect(RectF r) {
        float wdiff = r.width(), hdiff = r.height();
        if (wdiff == hdiff)
            return;
        float adjust = (wdiff - hdiff) / 2;
        if (wdiff > hdiff) {
            r.left += adjust;
            r.right -= adjust;
        } else {
            r.top -= adjust;
            r.bottom += adjust;
        }
    }

    /**
     * Deep-copies the points and keeps null entries at their index, so the indices still line up
     * with touchedIntermediate and offsetPoints. A null dest does nothing, and a null source
     * leaves dest empty.
     */
    private static void copyPoints(ArrayList<Point> dest,
                                   ArrayList<Point> source) {
        if (dest == null)
            return;
        dest.clear();
        if (source == null)
            return;
        for (Point p : source) {
            if (p == null)
                dest.add(null);
            else
                dest.add(new Point(p.x, p.y));
        }
    }

    /**
     * Sets each dest point to its source point plus (dx, dy), so repeated moves do not add up.
     * Nothing happens if either list is null or the sizes differ, and any index where either entry
     * is null is skipped.
     */
    private static void offsetPoints(ArrayList<Point> dest,
                                     ArrayList<Point> source, int dx, int dy) {
        if (dest == null || source == null)
            return;
        if (dest.size() != source.size())
            return;
        int n = dest.size();
        for (int i = 0; i < n; i++) {
            Point pSrc = source.get(i);
            Point pDest = dest.get(i);
            if (pSrc == null || pDest == null) {
                continue;
            }
            pDest.x = pSrc.x + dx;
            pDest.y = pSrc.y + dy;
        }
    }

    /**
     * Converts a view point to the editBitmap pixel grid. When the scale is above 1 the image
     * point is divided by it and truncated, so with scale 2 the image point (31,10) becomes
     * (15,5).
     */
    private Point toScaledPoint(int x, int y) {
        Point p = toImagePoint(x, y);
        if (image.scale > 1) {
            p.x /= image.scale;
            p.y /= image.scale;
        }
        return p;
    }

    /**
     * Returns a new rectangle in image coordinates and leaves selectionRect unchanged. mapRect
     * keeps the start corner separate from the end corner. Modes 1, 2 and 5 clamp each corner into
     * 0 to size minus 1, and mode 1 also collapses the rectangle onto its first point. Other modes
     * get the mapped rectangle unclamped.
     */
    private Rect clampRect(Rect r) {
        rectChanging = true;
        Rect rc = mapRect(r);
        switch (mode) {
            default:
                break;
            case 1:
            case 5:
            case 2: {
                if (rc.left < 0)
                    rc.left = 0;
                else if (rc.left >= image.getScaledWidth())
                    rc.left = image.getScaledWidth() - 1;
                if (rc.top < 0)
                    rc.top = 0;
                else if (rc.top >= image.getScaledHeight())
                    rc.top = image.getScaledHeight() - 1;

                if (mode == 1) {
                    rc.right = rc.left;
                    rc.bottom = rc.top;
                } else {
                    if (rc.right < 0)
                        rc.right = 0;
                    else if (rc.right >= image.getScaledWidth())
                        rc.right = image.getScaledWidth() - 1;
                    if (rc.bottom < 0)
                        rc.bottom = 0;
                    else if (rc.bottom >= image.getScaledHeight())
                        rc.bottom = image.getScaledHeight() - 1;
                }
                break;
            }
        }
        return rc;
    }

    /**
     * Reads the pixel under a view point, using 0 outside the image, and notifies only on change.
     * Because lastColor starts at 0, a first reading of 0 does not notify.
     */
    private void updateColor(int x, int y) {
        int col = pixelAt(x, y, 0);
        if (col != lastColor) {
            lastColor = col;
            if (colorListener != null)
                colorListener.onColorChanged(this, col);
        }
    }

    /**
     * Sum of the absolute red, green and blue differences, ignoring alpha, so the result lies
     * between 0 and 765. For 0xFF102030 against 0xFF152018 it gives 5 + 0 + 24 = 29.
     */
    private static final int colorDistance(int c1, int c2) {
        return Math.abs(((c1 >> 16) & 0xff) - ((c2 >> 16) & 0xff))
                + Math.abs(((c1 >> 8) & 0xff) - ((c2 >> 8) & 0xff))
                + Math.abs((c1 & 0xff) - (c2 & 0xff));
    }

    /**
     * Maps the whole rectangle through the five-argument rotateRect after removing origin. Point
     * modes use mapRect instead, which treats the corners as two separate points.
     */
    private Rect toImageRect(Rect r) {
        Rect ir = new Rect();
        ir.set(r);
        ir.offset(-origin.x, -origin.y);
        AndroidUtils.rotateRect(ir, rotation, image.getScaledWidth(),
                image.getScaledHeight(), rotation);
        return ir;
    }

    /**
     * Used for point modes, where left/top is the first point and right/bottom the second. The
     * result is not sorted, so right may be less than left after rotation or when the user drags
     * the end point behind the start.
     */
    private Rect mapRect(Rect r) {
        Rect ir = new Rect();
        ir.set(r);
        ir.offset(-origin.x, -origin.y);
        // Both corners are mapped as separate points.
        Point p1 = new Point(ir.left, ir.top);
        Point p2 = new Point(ir.right, ir.bottom);
        AndroidUtils.rotatePoint(p1, rotation, image.getScaledWidth(), image.getScaledHeight(), rotation);
        AndroidUtils.rotatePoint(p2, rotation, image.getScaledWidth(), image.getScaledHeight(), rotation);
        ir.set(p1.x, p1.y, p2.x, p2.y);
        return ir;
    }

    /**
     * Paints the oval-mode mask in editBitmap pixels. One finger stamps circles of touchRadius
     * along its path. Two fingers draw the fillMode shape spanned by the fingers, and before each
     * redraw the mask is restored from the snapshot taken at touch-down, so the shape follows the
     * fingers instead of leaving a trail. activePaint either erases (alpha 0) or restores opaque
     * white.
     */
    private boolean handleRectDraw(MotionEvent event) {
        final int actMask = event.getActionMasked();
        final int x = (int) event.getX();
        final int y = (int) event.getY();
        final int touchCount = event.getPointerCount();

        // The two-finger box uses view-local pointer coordinates, sorted so left/top is the
        // minimum. scaledRect later converts it to mask pixels.
        Rect dr = new Rect();
        RectF rf = new RectF();
        if (touchCount > 1) {
            dr.set((int) event.getX(0), (int) event.getY(0), (int) event
                    .getX(1), (int) event.getY(1));
            dr.sort();
        }
        // Requires editBitmap, which rebuildBitmaps creates once setImage has received an image.
        Canvas dest = new Canvas(editBitmap);
        if (multiTouch) {
            switch (actMask) {
                case MotionEvent.ACTION_UP:
                    multiTouch = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (touchCount > 1) {
                        // Puts the mask back to its touch-down state before drawing the new shape.
                        // !fillOn is passed as simpleMask, so in restore mode the per-pixel alpha
                        // copy is used, and in erase mode the canvas copy is used.
                        applyMaskToBitmap(false, !fillOn);
                        switch (fillMode) {
                            case FILL_RECTANGLE:
                                dest.drawRect(scaledRect(dr), activePaint);
                                break;
                            case FILL_OVAL:
                                rf.set(scaledRect(dr));
                                dest.drawOval(rf, activePaint);
                                break;
                            case FILL_SQUARE:
                                rf.set(scaledRect(dr));
                                squareRect(rf);
                                dest.drawRect(rf, activePaint);
                                break;
                            case FILL_ROUND_SQUARE:
                                rf.set(scaledRect(dr));
                                squareRect(rf);
                                dest.drawOval(rf, activePaint);
                                break;
                        }
                    }
                    break;
            }
        } else {
            switch (actMask) {
                case MotionEvent.ACTION_DOWN:
                    // The snapshot must be taken before any painting, because every two-finger
                    // move and applyMaskToBitmap restore back to it.
                    saveMask();
                    // touchingShape marks a touch that has not painted yet. The first move or the
                    // release stamps the down point, so a tap with no movement still leaves a
                    // circle.
                    touchingShape = true;
                    dragged = false;
                    Point md = toScaledPoint(x, y);
                    touchDown.set(md.x, md.y);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (touchingShape) {
                        dest.drawCircle(touchDown.x, touchDown.y, touchRadius,
                                activePaint);
                    }
                    touchingShape = false;
                    md = toScaledPoint(x, y);
                    dest.drawCircle(md.x, md.y, touchRadius, activePaint);
                    break;
                // The first two-finger frame always draws a rectangle. Later moves draw the shape
                // chosen by fillMode.
                case MotionEvent.ACTION_POINTER_DOWN:
                    touchingShape = false;
                    multiTouch = true;
                    dest.drawRect(scaledRect(dr), activePaint);
                    return true;
                case MotionEvent.ACTION_UP:
                    if (touchingShape) {
                        dest.drawCircle(touchDown.x, touchDown.y, touchRadius,
                                activePaint);
                    }
                    dragged = false;
                    touchingShape = false;
                    break;
            }
        }

        // Only erasing marks the mask as modified. Painting in restore mode leaves the flag as it
        // was, so a mask that was never erased stays unmodified.
        if (activePaint != fillPaint) {
            modified = true;
        }
        requestRedraw();
        return true;
    }

    /**
     * Converts a view rectangle to image coordinates, then to mask pixels through shrinkRect when
     * the scale is above 1. Otherwise the image rectangle is used as it is.
     */
    private Rect scaledRect(Rect r) {
        Rect ir = new Rect();
        if (image.scale <= 1) {
            ir.set(toImageRect(r));
        } else {
            image.shrinkRect(ir, toImageRect(r));
        }
        return ir;
    }

    private boolean touchingShape = false;
    /**
     * True means activePaint is the erasing paint. toggleFill flips it.
     */
    private boolean fillOn = true;

    /**
     * Shapes used by two-finger painting, advanced in this order and wrapping by cycleFillMode.
     */
    static final int FILL_RECTANGLE = 0;
    static final int FILL_OVAL = 1;
    static final int FILL_SQUARE = 2;
    static final int FILL_ROUND_SQUARE = 3;

    private int fillMode = FILL_RECTANGLE;

    /**
     * Both listeners are optional, and every call site checks them for null.
     */
    OnRectChangedListener rectListener = null;

    OnColorChangedListener colorListener = null;

    /**
     * Draws at most once per 80 ms. Within that window, any earlier pending task is removed and a
     * single new one is posted 80 ms later, so a burst of touch events ends in exactly one draw.
     * For example, a call 30 ms after the last draw is followed by a draw 80 ms later, about 110
     * ms after the previous one.
     */
    private void requestRedraw() {
        handler.removeCallbacks(invalidateTask);
        if (lastRedraw + 80L > System
                .currentTimeMillis()) {
            handler.postDelayed(invalidateTask,
                    80L);
        } else {
            drawOverlay();
            lastRedraw = System.currentTimeMillis();
        }
    }

    /**
     * The no-argument Handler is bound to the looper of the thread that constructs the view, so
     * posted redraws run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Does the same as the immediate branch of requestRedraw: draw, then record the time for the
     * next throttle check.
     */
    private Runnable invalidateTask = new Runnable() {
        @Override
        public void run() {
            drawOverlay();
            lastRedraw = System.currentTimeMillis();
        }
    };

    /**
     * Puts the surface on top with an RGBA_8888 format so the transparent parts of the overlay can
     * show through. It then sizes the handles from display density; density 2 gives a handle
     * radius of 4, a center radius of 20 and a touch radius of 32. It also allocates the shared
     * points, lists, rectangles and paints that the other methods rely on.
     */
    private void init() {
        setZOrderOnTop(true);
        getHolder().setFormat(android.graphics.PixelFormat.RGBA_8888);
        getHolder().addCallback(this);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        if (metrics != null)
            density = metrics.density;
        handleRadius = 2 * density;
        centerRadius = 10 * density;
        touchRadius = 16 * density;

        touchOnRect = false;
        multiTouch = false;
        dragged = false;
        // -1 means no intermediate is being dragged.
        touchedIntermediate = -1;

        matrix = new Matrix();
        savedOrigin = new Point(0, 0);
        touchDown = new Point(0, 0);
        origin = new Point(0, 0);
        viewCenter = new Point(0, 0);

        intermediatePoints = new ArrayList<Point>();
        intermediatePointsBackup = new ArrayList<Point>();

        selectionRect = new Rect();
        dragStartRect = new Rect();
        multiStartRect = new Rect();
        pivotRect = new Rect();
        pivotRectCache = new Rect();

        normalRectPaint = new Paint();
        normalRectPaint.setColor(Color.argb(160, 128, 128, 255));
        normalRectPaint.setStyle(Paint.Style.STROKE);
        normalRectPaint.setStrokeWidth((int) (2 * density));

        matchRectPaint = new Paint();
        matchRectPaint.setColor(Color.argb(160, 160, 128, 224));
        matchRectPaint.setStyle(Paint.Style.STROKE);
        matchRectPaint.setStrokeWidth((int) (4 * density));

        ovalModePaint = new Paint();
        ovalModePaint.setColor(Color.argb(160, 255, 128, 128));
        ovalModePaint.setStyle(Paint.Style.STROKE);
        ovalModePaint.setStrokeWidth((int) (2 * density));

        rotatedModePaint = new Paint();
        rotatedModePaint.setColor(Color.argb(160, 32, 255, 32));
        rotatedModePaint.setStyle(Paint.Style.STROKE);
        rotatedModePaint.setStrokeWidth((int) (2 * density));

        guidePaint = new Paint();
        guidePaint.setPathEffect(new DashPathEffect(new float[]{
                6 * density, 6 * density}, 0));
        guidePaint.setStyle(Paint.Style.STROKE);
        guidePaint.setStrokeWidth(3 * density);
        guidePaint.setColor(Color.argb(160, 255, 128, 128));
        guidePaint.setAntiAlias(true);

        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(false);
        bitmapPaint.setFilterBitmap(false);

        // DST_IN keeps the destination only where the source has alpha, which is how editBitmap
        // cuts the image in the preview and in exportResult.
        maskXferPaint = new Paint();
        maskXferPaint.setAntiAlias(false);
        maskXferPaint.setXfermode(new PorterDuffXfermode(
                PorterDuff.Mode.DST_IN));

        // SRC with alpha 0 replaces mask pixels with fully transparent ones instead of blending,
        // which erases.
        transparentPaint = new Paint();
        transparentPaint.setAntiAlias(false);
        transparentPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        transparentPaint.setARGB(0, 255, 255, 255);
        transparentPaint.setStyle(Paint.Style.FILL);

        // SRC with opaque white writes mask pixels back to fully opaque, which restores what was
        // erased.
        fillPaint = new Paint();
        fillPaint.setAntiAlias(false);
        fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        fillPaint.setARGB(255, 255, 255, 255);
        fillPaint.setStyle(Paint.Style.FILL);

        // SRC copies savedMask over editBitmap in applyMaskToBitmap without blending.
        maskBlendPaint = new Paint();
        maskBlendPaint.setAntiAlias(false);
        maskBlendPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        // Matches fillOn starting as true, so painting begins in erase mode.
        activePaint = transparentPaint;

        handlePaint = new Paint();
        handlePaint.setColor(Color.GREEN);
        handlePaint.setAntiAlias(true);
        handlePaint.setAlpha(128);

        edgeHandlePaint = new Paint();
        edgeHandlePaint.setColor(Color.rgb(64, 64, 255));
        edgeHandlePaint.setAntiAlias(true);
        edgeHandlePaint.setAlpha(128);

        intermediateHandlePaint = new Paint(edgeHandlePaint);
        intermediateHandlePaint.setColor(Color.rgb(32, 224, 224));
        intermediateHandlePaint.setAlpha(128);

        dashPaint = new Paint();
        dashPaint.setPathEffect(new DashPathEffect(new float[]{
                6 * density, 6 * density}, 0));
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setStrokeWidth(4 * density);
        dashPaint.setColor(Color.BLUE);
        dashPaint.setAntiAlias(true);
        dashPaint.setAlpha(128);

        intermediateLinePaint = new Paint(dashPaint);
        intermediateLinePaint.setColor(Color.rgb(20, 220, 220));
        intermediateLinePaint.setAlpha(128);

        shadePaint = new Paint();
        shadePaint.setStyle(Paint.Style.FILL);
        shadePaint.setColor(Color.DKGRAY);
        shadePaint.setAntiAlias(true);
        shadePaint.setAlpha(128);
    }

    /**
     * Snapshots the alpha of editBitmap and the modified flag together, so a later restore brings
     * both back in step. Requires editBitmap.
     */
    private void saveMask() {
        savedMask = editBitmap.copy(Bitmap.Config.ALPHA_8, false);
        prevModified = modified;
    }

    /**
     * Limits panning so that at most a margin equal to a quarter of the shorter view side shows
     * past any image edge. With a 1000x800 surface the margin is 200; an image 3000 wide gets
     * origin.x between -2200 and 200. Rotations 1 and 3 swap the image sides. If the image is
     * narrower than the view, the lower bound can exceed the upper one; the upper check runs last
     * and wins. For an image 500 wide, origin.x is raised to 300 and then lowered to 200.
     */
    private void clampOffset() {
        if (image == null)
            return;
        int clamp = viewCenter.x / 2;
        if (viewCenter.x > viewCenter.y) {
            clamp = viewCenter.y / 2;
        }
        if (rotation == 1 || rotation == 3) {
            if (origin.x < -(image.getScaledHeight() - viewCenter.x * 2 + clamp)) {
                origin.x = -(image.getScaledHeight() - viewCenter.x * 2 + clamp);
            }
            if (origin.x > clamp)
                origin.x = clamp;
            if (origin.y < -(image.getScaledWidth() - viewCenter.y * 2 + clamp)) {
                origin.y = -(image.getScaledWidth() - viewCenter.y * 2 + clamp);
            }
            if (origin.y > clamp)
                origin.y = clamp;
        } else {
            if (origin.x < -(image.getScaledWidth() - viewCenter.x * 2 + clamp)) {
                origin.x = -(image.getScaledWidth() - viewCenter.x * 2 + clamp);
            }
            if (origin.x > clamp)
                origin.x = clamp;
            if (origin.y < -(image.getScaledHeight() - viewCenter.y * 2 + clamp)) {
                origin.y = -(image.getScaledHeight() - viewCenter.y * 2 + clamp);
            }
            if (origin.y > clamp)
                origin.y = clamp;
        }
    }

    /**
     * Returns the selection in image coordinates intersected with the image bounds. When there is
     * no overlap, Rect.intersect leaves the returned rectangle unchanged and selectionRect is
     * emptied. Also recomputes rectOverflows, the flag onTouchEvent reads to decide between
     * dragging the selection and panning.
     */
    private Rect clipRect() {
        rectChanging = true;
        Rect ret = toImageRect(selectionRect);
        if (!ret.intersect(0, 0, image.getScaledWidth(),
                image.getScaledHeight())) {
            selectionRect.setEmpty();
        }
        rectOverflows = viewCenter != null
                && (viewCenter.x < selectionRect.width() || viewCenter.y < selectionRect
                .height());
        return ret;
    }

    /**
     * sourceRect is in image coordinates. It is shrunk to bitmap pixels, that region is copied 1:1
     * into a new ARGB bitmap, and the mask is applied with DST_IN only when modified is set. The
     * result is then encoded as PNG. With makeBuffer, the Scaler also receives the mask (or null),
     * sourceRect, both paints, and the limit 1536*1024 for renderScaled.
     */
    public ImageStore.Scaler exportResult(Rect sourceRect, boolean makeBuffer) {
        Rect scaledRect = new Rect();
        image.shrinkRect(scaledRect, sourceRect);
        Bitmap result = Bitmap.createBitmap(scaledRect.width(),
                scaledRect.height(), Bitmap.Config.ARGB_8888);
        Canvas resultCanvas = new Canvas(result);
        Rect dest = new Rect(scaledRect);
        dest.offsetTo(0, 0);
        resultCanvas.drawBitmap(image.bitmap, scaledRect, dest, bitmapPaint);
        if (editBitmap != null && modified) {
            resultCanvas.drawBitmap(editBitmap, scaledRect, dest, maskXferPaint);
        }

        byte[] rawData = AndroidUtils.bitmapToPngBytes(result);
        ImageStore.Scaler ret = new ImageStore.Scaler(rawData,
                image.scale, result.hasAlpha());
        if (makeBuffer) {
            ret.renderScaled(1536 * 1024, image, modified ? editBitmap : null,
                    sourceRect, bitmapPaint, maskXferPaint);
        }
        return ret;
    }

    /**
     * Draws straight to the surface canvas: a gray background, the image through a matrix built
     * from origin, rotation and scale, then the overlay for the current mode. Returns without
     * drawing when no surface canvas is available. The finally block posts the canvas on every
     * path after a successful lock.
     */
    protected void drawOverlay() {
        Canvas canvas = getHolder().lockCanvas();
        if (canvas == null) {
            return;
        }
        try {
            canvas.save();
            // The surface keeps its old contents, so the background fill removes the previous
            // frame.
            canvas.drawARGB(255, 128, 128, 128);
            if (image == null || image.bitmap == null) {
                canvas.restore();
                return;
            }
            // The pre* calls act on a bitmap point in reverse order: scale, move the image center
            // to 0, rotate, move by half the rotated size, then add origin. For rotations 1 and 3
            // the rotated box has width and height swapped, which is why those use the swapped
            // halves.
            matrix.setTranslate(origin.x, origin.y);
            if (rotation != 0) {
                if (rotation == 2) {
                    matrix.preTranslate(image.getScaledWidth() / 2,
                            image.getScaledHeight() / 2);
                } else {
                    matrix.preTranslate(image.getScaledHeight() / 2,
                            image.getScaledWidth() / 2);
                }
                matrix.preRotate(-AndroidUtils.rotationToDegrees(rotation));
                matrix.preTranslate(-image.getScaledWidth() / 2,
                        -image.getScaledHeight() / 2);
            }
            if (image.scale > 1) {
                matrix.preScale(image.scale, image.scale);
            }
            canvas.drawBitmap(image.bitmap, matrix, bitmapPaint);
            switch (mode) {
                case 0:
                case 4:
                default:
                    break;
                // Single point: only the start handle with its shaded halo.
                case 1:
                    canvas.drawCircle(selectionRect.left, selectionRect.top,
                            handleRadius + 16, shadePaint);
                    canvas.drawCircle(selectionRect.left, selectionRect.top, 16,
                            handlePaint);
                    break;
                // Two points: the end handle and a dashed line are drawn only when the points
                // differ, and the start handle is drawn last so it lies on top.
                case 2:
                    if (selectionRect.left != selectionRect.right
                            || selectionRect.top != selectionRect.bottom) {
                        canvas.drawCircle(selectionRect.right,
                                selectionRect.bottom, handleRadius + 16,
                                shadePaint);
                        canvas.drawCircle(selectionRect.right,
                                selectionRect.bottom, handleRadius + 16,
                                edgeHandlePaint);
                        canvas.drawLine(selectionRect.left, selectionRect.top,
                                selectionRect.right, selectionRect.bottom,
                                dashPaint);
                    }
                    canvas.drawCircle(selectionRect.left, selectionRect.top,
                            handleRadius + 16, shadePaint);
                    canvas.drawCircle(selectionRect.left, selectionRect.top, 16,
                            handlePaint);
                    break;
                // Path mode: a polyline from the start through each non-null intermediate to the
                // end. The last segment uses the intermediate colour once any intermediate exists,
                // and the intermediate handles are drawn with a smaller radius of 13.
                case 5:
                    if (intermediatePoints.size() > 0
                            || selectionRect.left != selectionRect.right
                            || selectionRect.top != selectionRect.bottom) {
                        int lastX = selectionRect.left, lastY = selectionRect.top;
                        for (Point pt : intermediatePoints) {
                            if (pt == null)
                                continue;
                            canvas.drawLine(lastX, lastY, pt.x, pt.y,
                                    intermediateLinePaint);
                            lastX = pt.x;
                            lastY = pt.y;
                        }
                        canvas.drawLine(lastX, lastY, selectionRect.right,
                                selectionRect.bottom,
                                intermediatePoints.size() > 0 ? intermediateLinePaint
                                        : dashPaint);
                        for (Point pt : intermediatePoints) {
                            if (pt == null)
                                continue;
                            canvas.drawCircle(pt.x, pt.y, handleRadius + 13,
                                    shadePaint);
                            canvas.drawCircle(pt.x, pt.y, 13,
                                    intermediateHandlePaint);
                        }
                    }

                    if (selectionRect.left != selectionRect.right
                            || selectionRect.top != selectionRect.bottom) {
                        canvas.drawCircle(selectionRect.right,
                                selectionRect.bottom, handleRadius + 16,
                                shadePaint);
                        canvas.drawCircle(selectionRect.right,
                                selectionRect.bottom, 16, edgeHandlePaint);
                    }
                    canvas.drawCircle(selectionRect.left, selectionRect.top,
                            handleRadius + 16, shadePaint);
                    canvas.drawCircle(selectionRect.left, selectionRect.top, 16,
                            handlePaint);
                    break;
                // Match mode: the outline is hidden while rectChanging is set. Everything outside
                // the selection is shaded with four strips: full-height strips left and right, and
                // top and bottom strips only between left and right, so the corners are not shaded
                // twice.
                case 3:
                    if (!rectChanging) {
                        canvas.drawRect(selectionRect, matchRectPaint);
                    }
                    if (modified && editBitmap != null) {
                        canvas.drawBitmap(editBitmap, matrix, maskXferPaint);
                    }
                    if (selectionRect.left > 0) {
                        canvas.drawRect(0, 0, selectionRect.left,
                                canvas.getHeight(), shadePaint);
                    }
                    if (selectionRect.right < canvas.getWidth()) {
                        canvas.drawRect(selectionRect.right, 0,
                                canvas.getWidth(), canvas.getHeight(), shadePaint);
                    }
                    if (selectionRect.top > 0) {
                        canvas.drawRect(selectionRect.left, 0,
                                selectionRect.right, selectionRect.top,
                                shadePaint);
                    }
                    if (selectionRect.bottom < canvas.getHeight()) {
                        canvas.drawRect(selectionRect.left,
                                selectionRect.bottom, selectionRect.right,
                                canvas.getHeight(), shadePaint);
                    }
                    break;
            }
            // Rectangle modes composite the mask, then outline the selection in the colour of
            // rectMode. In normal mode, a selection larger than half the surface uses the match
            // colour.
            if (mode == 0 || mode == 4) {
                if (modified && editBitmap != null) {
                    canvas.drawBitmap(editBitmap, matrix, maskXferPaint);
                }
                switch (rectMode) {
                    case RECT_NORMAL:
                        if (rectOverflows)
                            canvas.drawRect(selectionRect, matchRectPaint);
                        else
                            canvas.drawRect(selectionRect, normalRectPaint);
                        break;
                    case RECT_OVAL:
                        canvas.drawRect(selectionRect, ovalModePaint);
                        break;
                    case RECT_ROTATED:
                        canvas.drawRect(selectionRect, rotatedModePaint);
                        break;
                }
                // Rotated mode adds the pivot handle and a dashed full-length line for each edge
                // that autoMatchRect guided.
                if (rectMode == RECT_ROTATED) {
                    canvas.drawCircle(pivotRect.left, pivotRect.top,
                            centerRadius + (handleRadius * 2), shadePaint);
                    canvas.drawCircle(pivotRect.left, pivotRect.top,
                            centerRadius, handlePaint);
                    if (guideLeft)
                        canvas.drawLine(selectionRect.left, 0,
                                selectionRect.left, canvas.getHeight(),
                                guidePaint);
                    if (guideRight)
                        canvas.drawLine(selectionRect.right, 0,
                                selectionRect.right, canvas.getHeight(),
                                guidePaint);
                    if (guideTop)
                        canvas.drawLine(0, selectionRect.top,
                                canvas.getWidth(), selectionRect.top, guidePaint);
                    if (guideBottom)
                        canvas.drawLine(0, selectionRect.bottom,
                                canvas.getWidth(), selectionRect.bottom,
                                guidePaint);
                }
            }
            canvas.restore();
        } finally {
            getHolder().unlockCanvasAndPost(canvas);
        }
    }

    /**
     * Places an image-coordinate rectangle without calling the listener, and clears rectChanging
     * so mode 3 shows the outline again.
     */
    public void setRectSilently(Rect r) {
        rectChanging = false;
        setRealRect(r);
    }

    /**
     * Installs a new image and resets the hash and external mask. The image is converted to a
     * mutable ARGB_8888 copy when needed, and the edit mask is rebuilt. The rotation is stored
     * first because the placement of r needs it. r is in image coordinates: point modes 1, 2 and 5
     * place its corners separately, and other modes clip it as a rectangle. The pivot is then
     * centred, and that reads the pixel colour. With scale 4 and density 2, touchRadius becomes 8
     * mask pixels; with scale 1 or less it keeps its earlier value.
     */
    public void setImage(ScaledBitmap image, int rotation, Rect r) {
        this.rotation = rotation;
        this.image = image;
        this.matchData = null;
        this.selectionMask = null;
        this.maskRect = null;
        if (this.image != null && this.image.bitmap != null) {
            if (this.image.getConfig() != Bitmap.Config.ARGB_8888
                    || !this.image.isMutable()) {
                this.image = this.image.copy(Bitmap.Config.ARGB_8888, true);
            }
            rebuildBitmaps();
            if (this.image.scale > 1) {
                // The touch radius is used in unscaled mask bitmap pixels.
                touchRadius = 16 * density / this.image.scale;
            }
        }
        if (r != null) {
            switch (mode) {
                case 1:
                case 2:
                case 5:
                    setRealPoints(r);
                    break;
                default:
                    setRealRect(r);
                    break;
            }
            updateCenterHandle();
        }
        rectChanging = false;
    }

    /**
     * Accepts a mask only if its ALPHA_8 copy contains at least one fully transparent byte.
     * Otherwise the external mask is dropped and nothing is rebuilt. When accepted, the view keeps
     * a reference to fullRange.bitmap itself, shrinks scaledRange into maskRect and sets
     * maskPending. The rebuild then stamps the mask and marks the edit as modified.
     */
    void setSelectionMask(ScaledBitmap fullRange, Rect scaledRange) {
        if (fullRange == null || fullRange.bitmap == null || scaledRange == null)
            return;
        selectionMask = fullRange.bitmap.copy(Bitmap.Config.ALPHA_8, false);
        ByteBuffer mask = AndroidUtils.bitmapToAlphaBuffer(selectionMask);

        // The mask is used only if it has a fully transparent pixel.
        boolean ok = false;
        if (mask != null) {
            mask.position(0);
            byte[] raw = mask.array();
            for (byte elem : raw) {
                if (elem == 0) {
                    ok = true;
                    break;
                }
            }
        }

        if (ok == false) {
            maskPending = false;
            selectionMask = null;
            maskRect = null;
            return;
        } else {
            selectionMask = fullRange.bitmap;
        }
        maskRect = new Rect();
        image.shrinkRect(maskRect, scaledRange);
        maskPending = true;
        rebuildBitmaps();
    }

    /**
     * points are in image coordinates.
     */
    public void setIntermediates(ArrayList<Point> points) {
        setRealIntermediates(points);
    }

    /**
     * Copies savedMask back into editBitmap and restores modified from prevModified. In simpleMask
     * mode each pixel keeps its RGB and takes alpha from the mask byte; a byte 0x80 widens to
     * 0xFFFFFF80, and shifting left by 24 leaves 0x80000000, so sign extension does no harm. This
     * path does nothing unless the pixel counts match. Otherwise the snapshot is drawn with SRC.
     * With keepCopy, the current mask and flag become the new snapshot, so a second call switches
     * back.
     */
    public void applyMaskToBitmap(boolean keepCopy, boolean simpleMask) {
        boolean prevState = modified;
        Bitmap sharedMask = null;
        if (keepCopy) {
            sharedMask = editBitmap.copy(Bitmap.Config.ALPHA_8, false);
        }
        if (savedMask != null) {
            if (simpleMask) {
                IntBuffer destb = AndroidUtils.bitmapToIntBuffer(editBitmap);
                ByteBuffer mask = AndroidUtils.bitmapToAlphaBuffer(savedMask);
                if (destb != null && mask != null) {
                    destb.position(0);
                    mask.position(0);
                    int[] data = destb.array();
                    byte[] maskData = mask.array();
                    if (data.length == maskData.length) {
                        for (int i = 0, n = data.length; i < n; ++i) {
                            int col = data[i] & 0x00ffffff; // Set alpha to 0.
                            int alpha = (maskData[i] << 24);
                            data[i] = (col | alpha);
                        }
                        editBitmap.copyPixelsFromBuffer(destb);
                    }
                }
            } else {
                Canvas dc = new Canvas(editBitmap);
                dc.drawBitmap(savedMask, 0, 0, maskBlendPaint);
            }
        }
        modified = prevModified;
        if (keepCopy) {
            savedMask = sharedMask;
            prevModified = prevState;
        }
    }

    /**
     * Erases every image pixel that matches color from the mask and returns whether any pixel
     * matched. A color of 0 is rejected. Tolerance 0 or less needs exact ARGB equality, alpha
     * included; a positive tolerance compares RGB distance. A first pass stops at the first match
     * and returns false without touching the mask, so no snapshot is taken when nothing would
     * change. setMask snapshots before erasing.
     */
    public boolean fillMatchingColor(int color, int tolerance, boolean setMask) {
        if (color == 0)
            return false;
        if (image == null || image.bitmap == null || editBitmap == null)
            return false;
        boolean contains = false;
        int w = image.bitmap.getWidth(), h = image.bitmap.getHeight(), x, y;
        if (tolerance <= 0) {
            for (y = 0; contains == false && y < h; ++y) {
                for (x = 0; contains == false && x < w; ++x) {
                    contains = image.bitmap.getPixel(x, y) == color;
                }
            }
        } else {
            for (y = 0; contains == false && y < h; ++y) {
                for (x = 0; contains == false && x < w; ++x) {
                    int col = image.bitmap.getPixel(x, y);
                    contains = colorDistance(col, color) <= tolerance;
                }
            }
        }
        if (contains == false)
            return false;
        if (setMask)
            saveMask();
        // transparentPaint's colour has alpha 0, so matched pixels turn transparent whatever
        // fillOn is set to.
        int fillCol = transparentPaint.getColor(), nmatch = 0;
        if (tolerance <= 0) {
            for (y = 0; y < h; ++y) {
                for (x = 0; x < w; ++x) {
                    if (image.bitmap.getPixel(x, y) == color) {
                        nmatch++;
                        editBitmap.setPixel(x, y, fillCol);
                    }
                }
            }
        } else {
            for (y = 0; y < h; ++y) {
                for (x = 0; x < w; ++x) {
                    int col = image.bitmap.getPixel(x, y);
                    if (colorDistance(col, color) <= tolerance) {
                        nmatch++;
                        editBitmap.setPixel(x, y, fillCol);
                    }
                }
            }
        }
        if (nmatch > 0) {
            modified = true;
        }
        requestRedraw();
        return true;
    }

    /**
     * Mode 1 single-point gesture. A down event within 32 px of the point grabs it, and moves then
     * follow the raw finger delta. Otherwise, once the raw finger delta (x plus y) reaches 32 px,
     * the view pans; the point stays fixed on screen, so the reported image point changes. A
     * release without grab or pan moves the point to the tap position. Two fingers shift edges by
     * the finger deltas.
     */
    public boolean onRectTouch(MotionEvent event) {
        final int actMask = event.getActionMasked();
        final int x = (int) event.getRawX();
        final int y = (int) event.getRawY();
        final int dx = Math.abs(touchDown.x - x);
        final int dy = Math.abs(touchDown.y - y);
        final int touchCount = event.getPointerCount();

        Rect dr = new Rect();
        if (multiTouch) {
            switch (actMask) {
                // No break: a down event while multiTouch is still set is handled like a move.
                case MotionEvent.ACTION_DOWN:
                    multiTouch = true;
                case MotionEvent.ACTION_MOVE:
                    if (touchCount > 1) {
                        dr.set((int) event.getX(0), (int) event.getY(0),
                                (int) event.getX(1), (int) event.getY(1));
                        dr.sort();
                        // An axis is adjusted only when the starting finger box is not too flat in
                        // the other direction. A 300x100 spread changes only left/right, because
                        // 100*3 is not above 300*2, while a 300x300 spread changes both axes.
                        if (dragStartRect.height() * 3 > dragStartRect.width() * 2) {
                            selectionRect.top = multiStartRect.top + dr.top
                                    - dragStartRect.top;
                            selectionRect.bottom = multiStartRect.bottom
                                    + dr.bottom - dragStartRect.bottom;
                        }
                        if (dragStartRect.width() * 3 > dragStartRect.height() * 2) {
                            selectionRect.left = multiStartRect.left + dr.left
                                    - dragStartRect.left;
                            selectionRect.right = multiStartRect.right
                                    + dr.right - dragStartRect.right;
                        }
                        selectionRect.sort();

                        if (rectListener != null) {
                            rectListener.onRectChanged(this,
                                    clampRect(selectionRect));
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    multiTouch = false;
                    break;
                default:
                    break;
            }
        } else {
            switch (actMask) {
                case MotionEvent.ACTION_DOWN:
                    dragged = false;
                    dr.set(selectionRect.left - 32, selectionRect.top - 32,
                            selectionRect.left + 32, selectionRect.top + 32);
                    if (dr.contains((int) event.getX(0), (int) event.getY(0))) {
                        dragStartRect.set(selectionRect);
                        touchOnRect = true;
                    } else {
                        dragStartRect.set((int) event.getX(0),
                                (int) event.getY(0), (int) event.getX(0),
                                (int) event.getY(0));
                        savedOrigin.set(origin.x, origin.y);
                        touchOnRect = false;
                    }
                    touchDown.set(x, y);
                    return true;
                case MotionEvent.ACTION_POINTER_DOWN:
                    if (touchCount > 1) {
                        dragStartRect.set((int) event.getX(0),
                                (int) event.getY(0), (int) event.getX(1),
                                (int) event.getY(1));
                        dragStartRect.sort();
                        multiStartRect = new Rect(selectionRect);
                        multiTouch = true;
                    }
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (touchOnRect && !dragged) {
                        selectionRect.set(dragStartRect);
                        selectionRect.offset(x - touchDown.x, y - touchDown.y);
                        if (rectListener != null) {
                            rectListener.onRectChanged(this,
                                    clampRect(selectionRect));
                        }
                    } else if (dragged || dx + dy >= 32) {
                        dragged = true;
                        origin.x = savedOrigin.x + x - touchDown.x;
                        origin.y = savedOrigin.y + y - touchDown.y;
                        clampOffset();
                        if (rectListener != null) {
                            rectListener.onRectChanged(this,
                                    clampRect(selectionRect));
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (!touchOnRect && !dragged) {
                        selectionRect.set(dragStartRect);
                        if (rectListener != null) {
                            rectListener.onRectChanged(this,
                                    clampRect(selectionRect));
                        }
                    }
                    touchOnRect = false;
                    dragged = false;
                    break;
            }
        }
        requestRedraw();
        return true;
    }

    /**
     * Searches the lazily built hash for a rectangle that matches a seed area, then makes the
     * result the selection. The seed is either a square of centerRadius around the pivot (false if
     * the pivot is off the image) or the selection grown by 1 px on each side. Guided edges are
     * copied back from the current region and remembered for drawing. Returns false, with no state
     * changed, if the seed misses the image, no hash can be built or no match is found.
     */
    public boolean autoMatchRect(boolean colorMatch, boolean allowX,
                                 boolean allowY, boolean leftGuide, boolean topGuide,
                                 boolean rightGuide, boolean bottomGuide) {
        final int w = image.getScaledWidth(), h = image.getScaledHeight();
        Rect region = toImageRect(selectionRect);
        Rect matchFrom = new Rect();
        if (colorMatch) {
            Point absCenter = toImagePoint(pivotRect.left, pivotRect.top);
            if (absCenter.x < 0 || absCenter.y < 0 || absCenter.x >= w
                    || absCenter.y >= h) {
                return false;
            }
            int r = (int) centerRadius;
            matchFrom = new Rect(absCenter.x - r, absCenter.y - r, absCenter.x
                    + r, absCenter.y + r);
        } else {
            matchFrom.set(region);
            matchFrom.set(matchFrom.left - 1, matchFrom.top - 1,
                    matchFrom.right + 1, matchFrom.bottom + 1);
        }
        if (leftGuide || topGuide || rightGuide || bottomGuide) {
            // Keep the search area on the inner side of each guided edge.
            AndroidUtils.rotateRect(matchFrom, rotation, w, h);
            AndroidUtils.rotateRect(region, rotation, w, h);
            // Adjusted only when exactly one edge of a pair is guided. With leftGuide, region.left
            // 100 and a seed ending at 90, the seed's right edge moves to 101.
            if (leftGuide != rightGuide) {
                if (leftGuide && matchFrom.right <= region.left)
                    matchFrom.right = region.left + 1;
                if (rightGuide && matchFrom.left >= region.right)
                    matchFrom.left = region.right - 1;
            }
            if (topGuide != bottomGuide) {
                if (topGuide && matchFrom.bottom <= region.top)
                    matchFrom.bottom = region.top + 1;
                if (bottomGuide && matchFrom.top >= region.bottom)
                    matchFrom.top = region.bottom - 1;
            }
            AndroidUtils.rotateRect(matchFrom, rotation, w, h, rotation);
            AndroidUtils.rotateRect(region, rotation, w, h, rotation);
        }

        // Clips to w-1 and h-1, one less than the bounds clipRect uses.
        if (!matchFrom.intersect(0, 0, w - 1, h - 1)) {
            return false;
        }
        // The hash is built once per image and reused afterwards. The preference value, true by
        // default, is passed to encodeHash.
        if (matchData == null) {
            final SharedPreferences pref = getContext().getSharedPreferences(
                    "frepsettings", Context.MODE_PRIVATE);
            boolean fullData = pref.getBoolean("allbit_imagematch", true);
            matchData = ImageSearch.encodeHash(image.bitmap, fullData);
            if (matchData == null) {
                return false;
            }
        }

        // The search runs on the bitmap pixel grid, so the seed is shrunk with image.shrinkRect,
        // image.getWidth and image.getHeight are passed, and the match is expanded back
        // afterwards.
        Rect scaledRect = new Rect();
        image.shrinkRect(scaledRect, matchFrom);
        Rect match = ImageSearch.locateInBytesSquare(matchData,
                image.getWidth(), image.getHeight(), scaledRect, allowX, allowY);
        if (match == null) {
            return false;
        }
        Rect matchResult = new Rect();
        image.expandRect(matchResult, match);
        // Old guides are cleared only after a match is found, so a failed search keeps the
        // previous guide lines.
        clearGuides();
        if (leftGuide || topGuide || rightGuide || bottomGuide) {
            // Guided edges keep the position of the current region.
            AndroidUtils.rotateRect(matchResult, rotation, w, h);
            AndroidUtils.rotateRect(region, rotation, w, h);
            if (leftGuide)
                matchResult.left = region.left;
            if (topGuide)
                matchResult.top = region.top;
            if (rightGuide)
                matchResult.right = region.right;
            if (bottomGuide)
                matchResult.bottom = region.bottom;
            AndroidUtils.rotateRect(matchResult, rotation, w, h, rotation);
            AndroidUtils.rotateRect(region, rotation, w, h, rotation);
            if (leftGuide)
                guideLeft = true;
            if (topGuide)
                guideTop = true;
            if (rightGuide)
                guideRight = true;
            if (bottomGuide)
                guideBottom = true;
        }
        // matchResult is in image coordinates. The listener receives the clipped version from
        // clipRect.
        setRealRect(matchResult);
        if (rectListener != null) {
            rectListener.onRectChanged(this, clipRect());
        }
        requestRedraw();
        return true;
    }

    /**
     * Places both points from image coordinates without calling the listener, and clears
     * rectChanging.
     */
    public void setPointsSilently(Rect r) {
        rectChanging = false;
        setRealPoints(r);
    }

    /**
     * Adds at most 8 points, each halfway between the last intermediate, or the start point when
     * there is none or it is null, and the end point. With start (0,0) and end (100,40), the first
     * point is (50,20) and the second (75,30), using integer division.
     */
    public boolean addIntermediate() {
        if (intermediatePoints.size() >= 8) {
            return false;
        }
        int x = selectionRect.right;
        int y = selectionRect.bottom;
        Point last = null;
        if (intermediatePoints.size() > 0) {
            last = intermediatePoints.get(intermediatePoints.size() - 1);
        }
        if (last == null) {
            last = new Point(selectionRect.left, selectionRect.top);
        }
        Point mid = new Point((last.x + x) / 2, (last.y + y) / 2);
        intermediatePoints.add(mid);
        requestRedraw();
        if (rectListener != null) {
            rectListener.onIntermediatesChanged(this);
        }
        return true;
    }

    /**
     * Mode 2 two-point gesture. A down event grabs the start point first, then the end point (32
     * px squares). A down elsewhere pans when the points differ. When both points coincide, only
     * the start is tested, and a touch elsewhere resets both to the tap and stretches the end with
     * the finger once the raw finger delta (x plus y) reaches 32 px. Two-finger moves do not sort,
     * so the start and end points keep their identity.
     */
    public boolean onCornerTouch(MotionEvent event) {
        final int actMask = event.getActionMasked();
        final int x = (int) event.getRawX();
        final int y = (int) event.getRawY();
        final int dx = Math.abs(touchDown.x - x);
        final int dy = Math.abs(touchDown.y - y);
        final int touchCount = event.getPointerCount();

        Rect dr = new Rect();
        final boolean fixedCorner = selectionRect.left == selectionRect.right
                && selectionRect.top == selectionRect.bottom;
        if (multiTouch) {
            switch (actMask) {
                case MotionEvent.ACTION_DOWN:
                    multiTouch = true;
                case MotionEvent.ACTION_MOVE:
                    if (touchCount > 1) {
                        dr.set((int) event.getX(0), (int) event.getY(0),
                                (int) event.getX(1), (int) event.getY(1));
                        dr.sort();
                        if (dragStartRect.height() * 3 > dragStartRect.width() * 2) {
                            selectionRect.top = multiStartRect.top + dr.top
                                    - dragStartRect.top;
                            selectionRect.bottom = multiStartRect.bottom
                                    + dr.bottom - dragStartRect.bottom;
                        }
                        if (dragStartRect.width() * 3 > dragStartRect.height() * 2) {
                            selectionRect.left = multiStartRect.left + dr.left
                                    - dragStartRect.left;
                            selectionRect.right = multiStartRect.right
                                    + dr.right - dragStartRect.right;
                        }
                        if (rectListener != null) {
                            rectListener.onRectChanged(this,
                                    clampRect(selectionRect));
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    multiTouch = false;
                    break;
                default:
                    break;
            }
        } else {
            switch (actMask) {
                case MotionEvent.ACTION_DOWN:
                    touchOnRect = false;
                    touchOnCorner = false;
                    dragged = false;
                    dr.set(selectionRect.left - 32, selectionRect.top - 32,
                            selectionRect.left + 32, selectionRect.top + 32);
                    touchOnRect = dr.contains((int) event.getX(0),
                            (int) event.getY(0));
                    if (!touchOnRect && !fixedCorner) {
                        dr.set(selectionRect.right - 32,
                                selectionRect.bottom - 32,
                                selectionRect.right + 32,
                                selectionRect.bottom + 32);
                        touchOnCorner = dr.contains((int) event.getX(0),
                                (int) event.getY(0));
                    }
                    if (touchOnRect || touchOnCorner) {
                        dragStartRect.set(selectionRect);
                    } else if (!fixedCorner) {
                        // Panning is chosen already at the down event here. The move branch still
                        // waits for the raw finger delta (x plus y) to reach 32 px before it pans.
                        dragged = true;
                        dragStartRect.set(selectionRect);
                        savedOrigin.set(origin.x, origin.y);
                    } else {
                        dragStartRect.set((int) event.getX(0),
                                (int) event.getY(0), (int) event.getX(0),
                                (int) event.getY(0));
                    }
                    touchDown.set(x, y);
                    return true;
                case MotionEvent.ACTION_POINTER_DOWN:
                    if (touchCount > 1) {
                        dragStartRect.set((int) event.getX(0),
                                (int) event.getY(0), (int) event.getX(1),
                                (int) event.getY(1));
                        dragStartRect.sort();
                        multiStartRect = new Rect(selectionRect);
                        multiTouch = true;
                    }
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (touchOnRect) {
                        selectionRect.left = dragStartRect.left + x - touchDown.x;
                        selectionRect.top = dragStartRect.top + y - touchDown.y;
                        if (rectListener != null) {
                            rectListener.onRectChanged(this,
                                    clampRect(selectionRect));
                        }
                    } else if (touchOnCorner) {
                        selectionRect.right = dragStartRect.right + x
                                - touchDown.x;
                        selectionRect.bottom = dragStartRect.bottom + y
                                - touchDown.y;
                        if (rectListener != null) {
                            rectListener.onRectChanged(this,
                                    clampRect(selectionRect));
                        }
                    } else if (dx + dy >= 32) {
                        if (dragged) {
                            origin.x = savedOrigin.x + x - touchDown.x;
                            origin.y = savedOrigin.y + y - touchDown.y;
                            clampOffset();
                            // The points are rebuilt from their down-time positions plus the
                            // distance origin moved, so a pan stopped by clampOffset moves the
                            // points by the same amount as the image.
                            selectionRect.set(dragStartRect);
                            selectionRect.offset(origin.x - savedOrigin.x,
                                    origin.y - savedOrigin.y);
                        } else {
                            selectionRect.set(dragStartRect.left,
                                    dragStartRect.top, dragStartRect.right + x
                                            - touchDown.x, dragStartRect.bottom
                                            + y - touchDown.y);
                        }
                        if (rectListener != null) {
                            rectListener.onRectChanged(this,
                                    clampRect(selectionRect));
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    touchOnRect = false;
                    touchOnCorner = false;
                    dragged = false;
                    break;
            }
        }
        requestRedraw();
        return true;
    }

    /**
     * Removes the most recently added point.
     */
    public boolean removeIntermediate() {
        if (intermediatePoints.size() <= 0) {
            return false;
        }
        intermediatePoints.remove(intermediatePoints.size() - 1);
        requestRedraw();
        if (rectListener != null) {
            rectListener.onIntermediatesChanged(this);
        }
        return true;
    }

    /**
     * Mode 5 path gesture, like onCornerTouch but also for intermediates. They are tested after
     * both endpoints, with 26 px half-size squares, and the first hit in list order wins. Dragging
     * an intermediate moves it relative to the backup taken at the down event. A pan moves the
     * selection and every intermediate by the distance origin actually moved. fixedCorner also
     * requires that there are no intermediates.
     */
    public boolean onPointTouch(MotionEvent event) {
        final int actMask = event.getActionMasked();
        final int x = (int) event.getRawX();
        final int y = (int) event.getRawY();
        final int dx = Math.abs(touchDown.x - x);
        final int dy = Math.abs(touchDown.y - y);
        final int touchCount = event.getPointerCount();

        Rect dr = new Rect();
        final boolean fixedCorner = intermediatePoints.size() <= 0
                && selectionRect.left == selectionRect.right
                && selectionRect.top == selectionRect.bottom;
        if (multiTouch) {
            switch (actMask) {
                case MotionEvent.ACTION_DOWN:
                    multiTouch = true;
                case MotionEvent.ACTION_MOVE:
                    if (touchCount > 1) {
                        dr.set((int) event.getX(0), (int) event.getY(0),
                                (int) event.getX(1), (int) event.getY(1));
                        dr.sort();
                        if (dragStartRect.height() * 3 > dragStartRect.width() * 2) {
                            selectionRect.top = multiStartRect.top + dr.top
                                    - dragStartRect.top;
                            selectionRect.bottom = multiStartRect.bottom
                                    + dr.bottom - dragStartRect.bottom;
                        }
                        if (dragStartRect.width() * 3 > dragStartRect.height() * 2) {
                            selectionRect.left = multiStartRect.left + dr.left
                                    - dragStartRect.left;
                            selectionRect.right = multiStartRect.right
                                    + dr.right - dragStartRect.right;
                        }
                        if (rectListener != null) {
                            rectListener.onRectChanged(this,
                                    clampRect(selectionRect));
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    multiTouch = false;
                    break;
            }
        } else {
            switch (actMask) {
                case MotionEvent.ACTION_DOWN:
                    touchOnRect = false;
                    touchOnCorner = false;
                    dragged = false;
                    touchedIntermediate = -1;
                    int tx = (int) event.getX(0);
                    int ty = (int) event.getY(0);
                    dr.set(selectionRect.left - 32, selectionRect.top - 32,
                            selectionRect.left + 32, selectionRect.top + 32);
                    touchOnRect = dr.contains(tx, ty);
                    if (!touchOnRect && !fixedCorner) {
                        dr.set(selectionRect.right - 32,
                                selectionRect.bottom - 32,
                                selectionRect.right + 32,
                                selectionRect.bottom + 32);
                        touchOnCorner = dr.contains(tx, ty);
                        if (!touchOnCorner && intermediatePoints.size() > 0) {
                            for (int i = 0, n = intermediatePoints.size(); i < n; ++i) {
                                Point ip = intermediatePoints.get(i);
                                if (ip == null)
                                    continue;
                                dr.set(ip.x - 26, ip.y - 26, ip.x + 26, ip.y + 26);
                                if (dr.contains(tx, ty)) {
                                    touchedIntermediate = i;
                                    break;
                                }
                            }
                        }
                    }
                    if (touchOnRect || touchOnCorner || touchedIntermediate >= 0) {
                        dragStartRect.set(selectionRect);
                        if (touchedIntermediate >= 0) {
                            // The backup must be taken at the down event; moves read from it, and
                            // writing the live point from itself would add up every delta.
                            copyPoints(intermediatePointsBackup, intermediatePoints);
                        }
                    } else if (!fixedCorner) {
                        dragged = true;
                        dragStartRect.set(selectionRect);
                        copyPoints(intermediatePointsBackup, intermediatePoints);
                        savedOrigin.set(origin.x, origin.y);
                    } else {
                        dragStartRect.set((int) event.getX(0),
                                (int) event.getY(0), (int) event.getX(0),
                                (int) event.getY(0));
                    }
                    touchDown.set(x, y);
                    return true;
                case MotionEvent.ACTION_POINTER_DOWN:
                    if (touchCount > 1) {
                        dragStartRect.set((int) event.getX(0),
                                (int) event.getY(0), (int) event.getX(1),
                                (int) event.getY(1));
                        dragStartRect.sort();
                        multiStartRect = new Rect(selectionRect);
                        multiTouch = true;
                    }
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (touchOnRect) {
                        selectionRect.left = dragStartRect.left + x - touchDown.x;
                        selectionRect.top = dragStartRect.top + y - touchDown.y;
                        if (rectListener != null) {
                            rectListener.onRectChanged(this,
                                    clampRect(selectionRect));
                        }
                    } else if (touchOnCorner) {
                        selectionRect.right = dragStartRect.right + x
                                - touchDown.x;
                        selectionRect.bottom = dragStartRect.bottom + y
                                - touchDown.y;
                        if (rectListener != null) {
                            rectListener.onRectChanged(this,
                                    clampRect(selectionRect));
                        }
                    } else if (touchedIntermediate >= 0
                            && touchedIntermediate < intermediatePoints.size()
                            && touchedIntermediate < intermediatePointsBackup
                            .size()) {
                        Point ip = intermediatePoints.get(touchedIntermediate);
                        Point ipBackup = intermediatePointsBackup
                                .get(touchedIntermediate);
                        if (ip != null && ipBackup != null) {
                            ip.x = ipBackup.x + x - touchDown.x;
                            ip.y = ipBackup.y + y - touchDown.y;
                        }
                    } else if (dx + dy >= 32) {
                        if (dragged) {
                            origin.x = savedOrigin.x + x - touchDown.x;
                            origin.y = savedOrigin.y + y - touchDown.y;
                            clampOffset();
                            selectionRect.set(dragStartRect);
                            selectionRect.offset(origin.x - savedOrigin.x,
                                    origin.y - savedOrigin.y);
                            offsetPoints(intermediatePoints,
                                    intermediatePointsBackup,
                                    origin.x - savedOrigin.x, origin.y
                                            - savedOrigin.y);
                        } else {
                            selectionRect.set(dragStartRect.left,
                                    dragStartRect.top, dragStartRect.right + x
                                            - touchDown.x, dragStartRect.bottom
                                            + y - touchDown.y);
                            if (rectListener != null) {
                                rectListener.onRectChanged(this,
                                        clampRect(selectionRect));
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    touchOnRect = false;
                    touchOnCorner = false;
                    dragged = false;
                    touchedIntermediate = -1;
                    break;
            }
        }
        requestRedraw();
        return true;
    }

    /**
     * Index into intermediatePoints of the point being dragged, or -1.
     */
    int touchedIntermediate;

    /**
     * Centres the pivot on the current selection, reports the colour under it, and caches its
     * image position for cycleRectMode. Call it after the selection is placed.
     */
    public void updateCenterHandle() {
        pivotRect.set(selectionRect.centerX(), selectionRect.centerY(),
                selectionRect.centerX(), selectionRect.centerY());
        updateColor(pivotRect.left, pivotRect.top);
        pivotRectCache.set(toImageRect(pivotRect));
    }

    /**
     * Rotated-mode gesture for the pivot handle. A down event within 32 px grabs it. Otherwise,
     * once the raw finger delta (x plus y) reaches 32 px, a move pans. A release without either
     * moves the pivot to the tap. Each change reports the colour under the pivot. Panning keeps
     * the pivot fixed on screen but moves selectionRect with the image.
     */
    public boolean onPivotTouch(MotionEvent event) {
        final int actMask = event.getActionMasked();
        final int x = (int) event.getRawX();
        final int y = (int) event.getRawY();
        final int dx = Math.abs(touchDown.x - x);
        final int dy = Math.abs(touchDown.y - y);
        final int touchCount = event.getPointerCount();

        Rect dr = new Rect();
        if (multiTouch) {
            switch (actMask) {
                case MotionEvent.ACTION_DOWN:
                    multiTouch = true;
                case MotionEvent.ACTION_MOVE:
                    if (touchCount > 1) {
                        dr.set((int) event.getX(0), (int) event.getY(0),
                                (int) event.getX(1), (int) event.getY(1));
                        dr.sort();
                        if (dragStartRect.height() * 3 > dragStartRect.width() * 2) {
                            pivotRect.top = multiStartRect.top + dr.top
                                    - dragStartRect.top;
                            pivotRect.bottom = multiStartRect.bottom
                                    + dr.bottom - dragStartRect.bottom;
                        }
                        if (dragStartRect.width() * 3 > dragStartRect.height() * 2) {
                            pivotRect.left = multiStartRect.left + dr.left
                                    - dragStartRect.left;
                            pivotRect.right = multiStartRect.right
                                    + dr.right - dragStartRect.right;
                        }
                        pivotRect.sort();
                        if (colorListener != null) {
                            updateColor(pivotRect.left, pivotRect.top);
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    multiTouch = false;
                    break;
                default:
                    break;
            }
        } else {
            switch (actMask) {
                case MotionEvent.ACTION_DOWN:
                    dragged = false;
                    dr.set(pivotRect.left - 32, pivotRect.top - 32,
                            pivotRect.left + 32, pivotRect.top + 32);
                    if (dr.contains((int) event.getX(0), (int) event.getY(0))) {
                        dragStartRect.set(pivotRect);
                        touchOnRect = true;
                    } else {
                        dragStartRect.set((int) event.getX(0),
                                (int) event.getY(0), (int) event.getX(0),
                                (int) event.getY(0));
                        savedOrigin.set(origin.x, origin.y);
                        touchOnRect = false;
                    }
                    touchDown.set(x, y);
                    return true;
                case MotionEvent.ACTION_POINTER_DOWN:
                    if (touchCount > 1) {
                        dragStartRect.set((int) event.getX(0),
                                (int) event.getY(0), (int) event.getX(1),
                                (int) event.getY(1));
                        dragStartRect.sort();
                        multiStartRect = new Rect(pivotRect);
                        multiTouch = true;
                    }
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (touchOnRect && !dragged) {
                        pivotRect.set(dragStartRect);
                        pivotRect.offset(x - touchDown.x, y - touchDown.y);
                        if (colorListener != null) {
                            updateColor(pivotRect.left, pivotRect.top);
                        }
                    } else if (dragged || dx + dy >= 32) {
                        dragged = true;
                        // Removing the old origin and adding the clamped new one keeps
                        // selectionRect on the same image area even when clampOffset has changed
                        // the requested offset.
                        selectionRect.offset(-origin.x, -origin.y);
                        origin.x = savedOrigin.x + x - touchDown.x;
                        origin.y = savedOrigin.y + y - touchDown.y;
                        clampOffset();
                        selectionRect.offset(origin.x, origin.y);
                        if (colorListener != null) {
                            updateColor(pivotRect.left, pivotRect.top);
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (!touchOnRect && !dragged) {
                        pivotRect.set(dragStartRect);
                        if (colorListener != null) {
                            updateColor(pivotRect.left, pivotRect.top);
                        }
                    }
                    touchOnRect = false;
                    dragged = false;
                    break;
            }
        }
        requestRedraw();
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes any pending throttled redraw so it cannot try to draw after the view leaves the
        // window.
        handler.removeCallbacks(invalidateTask);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draws the surface content as well whenever the framework asks the view to draw.
        drawOverlay();
        super.onDraw(canvas);
    }

    /**
     * Consumes no keys, so every key goes on to other handlers.
     */
    @Override
    public boolean onKey(View api17_workaround_v, int api17_workaround_keyCode,
                         KeyEvent api17_workaround_event) {
        return false;
    }

    /**
     * Steps rectMode through NORMAL, OVAL, ROTATED and back to NORMAL. Leaving rotated mode saves
     * the pivot in image coordinates. Entering it maps that position back through rotation and the
     * current origin, so the pivot stays on the same image spot after a pan. Draws at once instead
     * of through requestRedraw.
     */
    public void cycleRectMode() {
        if (isRotatedMode()) {
            pivotRectCache.set(toImageRect(pivotRect));
        }
        rectMode++;
        if (rectMode > RECT_ROTATED) {
            rectMode = 0;
        }
        if (isRotatedMode() && image != null) {
            pivotRect.set(pivotRectCache);
            AndroidUtils.rotateRect(pivotRect, rotation, image.getScaledWidth(),
                    image.getScaledHeight());
            pivotRect.offset(origin.x, origin.y);
        }
        drawOverlay();
    }

    public boolean isOvalMode() {
        return rectMode == RECT_OVAL;
    }

    public boolean isRotatedMode() {
        return rectMode == RECT_ROTATED;
    }

    /**
     * Counts null entries too.
     */
    int getIntermediatesCount() {
        return intermediatePoints.size();
    }

    /**
     * Returns new points in image coordinates, clamped to 0 through size minus 1. Null entries are
     * dropped, so indices can differ from intermediatePoints.
     */
    ArrayList<Point> getRealIntermediates() {
        ArrayList<Point> ret = new ArrayList<Point>();
        for (Point op : intermediatePoints) {
            if (op == null)
                continue;
            Point p = new Point();
            p.set(op.x, op.y);
            p.offset(-origin.x, -origin.y);
            AndroidUtils.rotatePoint(p, rotation, image.getScaledWidth(),
                    image.getScaledHeight(), rotation);
            if (p.x < 0) {
                p.x = 0;
            } else if (p.x >= image.getScaledWidth()) {
                p.x = image.getScaledWidth() - 1;
            }
            if (p.y < 0) {
                p.y = 0;
            } else if (p.y >= image.getScaledHeight()) {
                p.y = image.getScaledHeight() - 1;
            }
            ret.add(p);
        }
        return ret;
    }

    /**
     * Switches between erasing (transparentPaint) and restoring (fillPaint) for mask painting.
     */
    public void toggleFill() {
        fillOn = !fillOn;
        activePaint = fillOn ? transparentPaint : fillPaint;
    }

    public boolean isFillOn() {
        return fillOn;
    }

    /**
     * Advances FILL_RECTANGLE, FILL_OVAL, FILL_SQUARE, FILL_ROUND_SQUARE and wraps to the first.
     */
    public void cycleFillMode() {
        fillMode++;
        if (fillMode > FILL_ROUND_SQUARE) {
            fillMode = FILL_RECTANGLE;
        }
    }

    public int getFillMode() {
        return fillMode;
    }

    /**
     * Point modes 1, 5 and 2 have their own handlers. All other modes, including 3, paint in oval
     * rectMode, move the pivot in rotated rectMode, and use the rectangle handling below in normal
     * rectMode.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (mode) {
            default:
                break;
            case 1:
                return onRectTouch(event);
            case 5:
                return onPointTouch(event);
            case 2:
                return onCornerTouch(event);
        }
        if (rectMode == RECT_OVAL) {
            return handleRectDraw(event);
        } else if (rectMode == RECT_ROTATED) {
            return onPivotTouch(event);
        }

        // Normal rectangle gesture. A down event inside a selection that does not overflow starts
        // a drag of the selection; any other down pans, carrying the selection with the image. The
        // listener is called on every move, because the 32 px threshold here only sets dragged.
        // Two fingers move edges by the finger deltas.
        final int actMask = event.getActionMasked();
        final int x = (int) event.getRawX();
        final int y = (int) event.getRawY();
        final int dx = Math.abs(touchDown.x - x);
        final int dy = Math.abs(touchDown.y - y);
        final int touchCount = event.getPointerCount();

        Rect dr = new Rect();
        if (multiTouch) {
            switch (actMask) {
                case MotionEvent.ACTION_DOWN:
                    multiTouch = true;
                case MotionEvent.ACTION_MOVE:
                    if (touchCount > 1) {
                        dr.set((int) event.getX(0), (int) event.getY(0),
                                (int) event.getX(1), (int) event.getY(1));
                        dr.sort();
                        if (dragStartRect.height() * 3 > dragStartRect.width() * 2) {
                            selectionRect.top = multiStartRect.top + dr.top
                                    - dragStartRect.top;
                            selectionRect.bottom = multiStartRect.bottom
                                    + dr.bottom - dragStartRect.bottom;
                        }
                        if (dragStartRect.width() * 3 > dragStartRect.height() * 2) {
                            selectionRect.left = multiStartRect.left + dr.left
                                    - dragStartRect.left;
                            selectionRect.right = multiStartRect.right
                                    + dr.right - dragStartRect.right;
                        }
                        // Keeps the rectangle at least 1 px wide and tall. If left is 50 and right
                        // has reached 40, right becomes 51, so crossing the fingers cannot turn
                        // the rectangle inside out.
                        if (selectionRect.right <= selectionRect.left) {
                            selectionRect.right = selectionRect.left + 1;
                        }
                        if (selectionRect.bottom <= selectionRect.top) {
                            selectionRect.bottom = selectionRect.top + 1;
                        }
                        selectionRect.sort();

                        if (rectListener != null) {
                            rectListener.onRectChanged(this, clipRect());
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    multiTouch = false;
                    break;
                default:
                    break;
            }
        } else {
            switch (actMask) {
                case MotionEvent.ACTION_DOWN:
                    dragged = false;
                    // A selection larger than half the surface cannot be grabbed, so a touch
                    // inside it pans the image instead.
                    if (!rectOverflows
                            && selectionRect.contains((int) event.getX(0),
                            (int) event.getY(0))) {
                        dragStartRect.set(selectionRect);
                        touchOnRect = true;
                    } else {
                        dragStartRect.set(selectionRect);
                        savedOrigin.set(origin.x, origin.y);
                    }
                    touchDown.set(x, y);
                    return true;
                case MotionEvent.ACTION_POINTER_DOWN:
                    if (touchCount > 1) {
                        dragStartRect.set((int) event.getX(0),
                                (int) event.getY(0), (int) event.getX(1),
                                (int) event.getY(1));
                        dragStartRect.sort();
                        multiStartRect = new Rect(selectionRect);
                        multiTouch = true;
                    }
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (!touchOnRect) {
                        origin.x = savedOrigin.x + x - touchDown.x;
                        origin.y = savedOrigin.y + y - touchDown.y;
                        clampOffset();
                        selectionRect.set(dragStartRect);
                        selectionRect.offset(origin.x - savedOrigin.x, origin.y
                                - savedOrigin.y);
                    } else {
                        selectionRect.set(dragStartRect);
                        selectionRect.offset(x - touchDown.x, y - touchDown.y);
                    }
                    if (dx + dy >= 32 && !dragged) {
                        dragged = true;
                    }
                    if (rectListener != null) {
                        rectListener.onRectChanged(this, clipRect());
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    touchOnRect = false;
                    dragged = false;
                    break;
            }
        }
        requestRedraw();
        return true;
    }

    /**
     * Recycles the old mask and creates a new opaque white one at the image bitmap size. savedMask
     * is reset to a copy of it, so later restores return to this state. If an external mask and
     * its target rectangle exist, they are stamped in with DST_IN: transparent parts of that mask
     * become transparent in editBitmap.
     */
    public void rebuildBitmaps() {
        if (editBitmap != null) {
            editBitmap.recycle();
            editBitmap = null;
        }
        if (image != null) {
            editBitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(editBitmap);
            c.drawColor(Color.argb(255, 255, 255, 255));
            savedMask = editBitmap.copy(Bitmap.Config.ALPHA_8, false);
            if (selectionMask != null) {
                if (maskRect != null) {
                    Paint p = new Paint();
                    p.setAntiAlias(false);
                    p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                    c.drawBitmap(selectionMask, null, maskRect, p);
                }
            }
        }

        // A pending selection mask counts as a modification.
        modified = maskPending;
        // A fresh mask has no earlier state, so the value restored with savedMask starts false.
        prevModified = false;
    }

    /**
     * Does nothing for the current mode. Otherwise stores it and draws at once so the new overlay
     * shows without waiting for a touch.
     */
    public void setMode(int mode) {
        if (mode == this.mode)
            return;
        this.mode = mode;
        drawOverlay();
    }

    public void setOnFuncColorChangedListener(OnColorChangedListener oclListen) {
        colorListener = oclListen;
    }

    public void setOnRectChangedListener(OnRectChangedListener orclListen) {
        rectListener = orclListen;
    }

    /**
     * Replaces the intermediates from image coordinates, clamping to 0 through the scaled size.
     * That is one pixel wider than getRealIntermediates allows. Each point is then rotated with
     * the four-argument form and offset by origin. Nulls are skipped.
     */
    public void setRealIntermediates(ArrayList<Point> abs) {
        intermediatePoints.clear();
        if (abs == null)
            return;
        for (Point p : abs) {
            if (p == null)
                continue;
            Point ip = new Point(p);
            if (ip.x < 0)
                ip.x = 0;
            if (ip.y < 0)
                ip.y = 0;
            if (image != null) {
                if (ip.x > image.getScaledWidth()) {
                    ip.x = image.getScaledWidth();
                }
                if (ip.y > image.getScaledHeight()) {
                    ip.y = image.getScaledHeight();
                }
            }
            AndroidUtils.rotatePoint(ip, rotation, image.getScaledWidth(),
                    image.getScaledHeight());
            ip.offset(origin.x, origin.y);
            intermediatePoints.add(ip);
        }
        requestRedraw();
    }

    /**
     * Clamps each coordinate to 0 through the scaled size, then maps the two corners as separate
     * points and adds origin. Because the rectangle is never sorted, the start and end points keep
     * their meaning.
     */
    public void setRealPoints(Rect absPoints) {
        selectionRect.set(absPoints);
        if (image != null) {
            if (selectionRect.left < 0)
                selectionRect.left = 0;
            else if (selectionRect.left > image.getScaledWidth())
                selectionRect.left = image.getScaledWidth();
            if (selectionRect.top < 0)
                selectionRect.top = 0;
            else if (selectionRect.top > image.getScaledHeight())
                selectionRect.top = image.getScaledHeight();
            if (selectionRect.right < 0)
                selectionRect.right = 0;
            else if (selectionRect.right > image.getScaledWidth())
                selectionRect.right = image.getScaledWidth();
            if (selectionRect.bottom < 0)
                selectionRect.bottom = 0;
            else if (selectionRect.bottom > image.getScaledHeight())
                selectionRect.bottom = image.getScaledHeight();
        }
        Point p1 = new Point(selectionRect.left, selectionRect.top);
        Point p2 = new Point(selectionRect.right, selectionRect.bottom);
        AndroidUtils.rotatePoint(p1, rotation, image.getScaledWidth(), image.getScaledHeight());
        AndroidUtils.rotatePoint(p2, rotation, image.getScaledWidth(), image.getScaledHeight());
        selectionRect.set(p1.x, p1.y, p2.x, p2.y);
        selectionRect.offset(origin.x, origin.y);
        requestRedraw();
    }

    /**
     * Clips the image-coordinate rectangle to the image, empties it if it lies fully outside,
     * rotates it into view orientation and adds origin. An empty result ends up as a zero-size
     * rectangle at origin. Example: image 1000x800 with absRect (-50,100,200,300) gives
     * (0,100,200,300), and with origin (20,10) and rotation 0 that becomes (20,110,220,310). Does
     * not call the listener.
     */
    public void setRealRect(Rect absRect) {
        selectionRect.set(absRect);
        if (image != null) {
            if (!selectionRect.intersect(0, 0, image.getScaledWidth(),
                    image.getScaledHeight())) {
                selectionRect.setEmpty();
            }
            AndroidUtils.rotateRect(selectionRect, rotation, image.getScaledWidth(),
                    image.getScaledHeight());
        }
        selectionRect.offset(origin.x, origin.y);
        rectOverflows = viewCenter != null
                && (viewCenter.x < selectionRect.width() || viewCenter.y < selectionRect
                .height());
        requestRedraw();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        // Half the surface size is what clampOffset and the overflow test compare against.
        viewCenter.x = width / 2;
        viewCenter.y = height / 2;
        rectOverflows = selectionRect != null
                && (viewCenter.x < selectionRect.width() || viewCenter.y < selectionRect
                .height());
        // The overflow flag is recomputed and origin clamped again for the new size before
        // drawing.
        clampOffset();
        drawOverlay();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        drawOverlay();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * True after the first successful hash build in autoMatchRect, until setImage drops it.
     */
    public boolean hasMatchData() {
        return matchData != null;
    }

    public void clearGuides() {
        guideLeft = guideTop = guideRight = guideBottom = false;
    }

    /**
     * The order of these values is the order cycleRectMode steps through, and it wraps after
     * RECT_ROTATED.
     */
    public static final int RECT_NORMAL = 0;
    public static final int RECT_OVAL = 1;
    public static final int RECT_ROTATED = 2;
    /**
     * Last colour sent to colorListener; starts at 0, so a first reading of 0 is not reported.
     */
    private int lastColor = 0;
}
