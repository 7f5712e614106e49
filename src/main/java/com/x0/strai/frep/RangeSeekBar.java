/*
 * Draws a horizontal bar with two draggable thumbs that select a sub-range between an absolute
 * minimum and maximum, with optional highlighted areas inside that selection. The selection is
 * held as two normalized values in 0 to 1: normalize and denormalize map them to the absolute
 * range from setRange, while screenToNormalized and normalizedToScreen map them to pixels inset by
 * half a thumb. onTouchEvent finds the thumb under the finger, moves it with trackTouch, and
 * reports the selection to the listener while dragging, if enabled, and when the finger lifts.
 * setRange must run before values are set or read, and init supplies the touch slop.
 */
package com.x0.strai.frep;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import java.math.BigDecimal;
import java.util.ArrayList;

public class RangeSeekBar<T extends Number> extends ImageView {
    public static final int SELECTED_COLOR = Color.argb(0xFF, 0x33, 0xB5, 0xE5);
    public static final int RANGE_AREA_COLOR = Color.argb(0xFF, 0xB5, 0xE5, 0x33);

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Bitmap thumbNormal;
    private final Bitmap thumbPressed;
    /**
     * Thumb geometry comes from the normal bitmap; the pressed bitmap is drawn at the same
     * offsets.
     */
    private final float thumbWidth;
    private final float thumbHalfWidth;
    private final float thumbHalfHeight;
    /**
     * The bar is drawn 0.3 of half the thumb height thick.
     */
    private final float lineHeight;
    /**
     * Half a thumb width, so a thumb centred on either end of the bar still fits inside the view.
     */
    private final float padding;

    private T absoluteMinValue, absoluteMaxValue;
    /**
     * Both constructors set LONG, so every selected value comes back as a Long with its fraction
     * truncated.
     */
    private final NumberType numberType;
    private double absoluteMinValuePrim, absoluteMaxValuePrim;
    /**
     * The setters keep 0 <= normalizedMinValue <= normalizedMaxValue <= 1.
     */
    private double normalizedMinValue = 0d;
    private double normalizedMaxValue = 1d;
    private Thumb pressedThumb = null;
    private boolean notifyWhileDragging = false;
    private OnRangeSeekBarChangeListener<T> listener;
    /**
     * Held as passed to setRangeArea; each entry is read as a start and end in absolute units.
     */
    private ArrayList<T[]> rangeArea = null;
    /**
     * Pointer whose x drives trackTouch; replaced on each down, on a pointer down and when it
     * lifts.
     */
    private int activePointerId = 255;
    private float lastTouchX;
    /**
     * Stays 0 until init runs, so until then any non-zero movement counts as beyond the slop.
     */
    private int touchSlop;
    private boolean dragging;

    /**
     * Both constructors decode the two thumb bitmaps and derive the same geometry; neither calls
     * init.
     */
    public RangeSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        thumbNormal =
            BitmapFactory.decodeResource(getResources(),
                    R.drawable.seek_thumb_normal);
        thumbPressed =
            BitmapFactory.decodeResource(getResources(),
                    R.drawable.seek_thumb_pressed);
        thumbWidth = thumbNormal.getWidth();
        thumbHalfWidth = 0.5f * thumbWidth;
        thumbHalfHeight = 0.5f * thumbNormal.getHeight();
        lineHeight = 0.3f * thumbHalfHeight;
        padding = thumbHalfWidth;

        numberType = NumberType.LONG;
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbNormal = BitmapFactory.decodeResource(getResources(),
                R.drawable.seek_thumb_normal);
        thumbPressed = BitmapFactory.decodeResource(getResources(),
                R.drawable.seek_thumb_pressed);
        thumbWidth = thumbNormal.getWidth();
        thumbHalfWidth = 0.5f * thumbWidth;
        thumbHalfHeight = 0.5f * thumbNormal.getHeight();
        lineHeight = 0.3f * thumbHalfHeight;
        padding = thumbHalfWidth;

        numberType = NumberType.LONG;
    }

    public interface OnRangeSeekBarChangeListener<T> {
        public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue, boolean dragging);
    }

    private enum Thumb {
        MIN, MAX
    }

    /**
     * The only place touchSlop is set, so touch handling relies on this call.
     */
    public void init() {
        setFocusable(true);
        setFocusableInTouchMode(true);
        initTouchSlop();
    }

    private void initTouchSlop() {
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    /**
     * When both thumbs are under x, the one that can still move is chosen: on the right half MIN,
     * which can go left, on the left half MAX, which can go right. E.g. both at 1.0 with x at 95%
     * of the width gives MIN, since MAX could not leave the end.
     */
    private Thumb getThumbAt(final float x) {
        final boolean minThumbHit = isThumbHit(x, normalizedMinValue);
        final boolean maxThumbHit = isThumbHit(x, normalizedMaxValue);

        if (minThumbHit && maxThumbHit) {
            return (x / getWidth() > 0.5f) ? Thumb.MIN : Thumb.MAX;
        }

        if (minThumbHit) {
            return Thumb.MIN;
        }

        if (maxThumbHit) {
            return Thumb.MAX;
        }

        return null;
    }

    /**
     * Centres the bitmap on the value's x and on the view's vertical middle.
     */
    private void drawThumb(final double normalizedValue, final boolean pressed,
            final Canvas canvas) {

        final Bitmap thumb = pressed ? thumbPressed : thumbNormal;

        canvas.drawBitmap(thumb, normalizedToScreen(normalizedValue)
                - thumbHalfWidth, (getHeight() * 0.5f) - thumbHalfHeight, paint);
    }

    /**
     * Only the bounds change; the normalized selection is kept, so the same fractions now map to
     * new absolute values.
     */
    public void setRange(final T absoluteMinValue, final T absoluteMaxValue) {
        this.absoluteMinValue = absoluteMinValue;
        this.absoluteMaxValue = absoluteMaxValue;

        absoluteMinValuePrim = absoluteMinValue.doubleValue();
        absoluteMaxValuePrim = absoluteMaxValue.doubleValue();
    }

    /**
     * Maps an absolute value to its fraction of the range without clamping, e.g. range 10 to 30
     * with 25 gives 0.75, and 40 gives 1.5. A zero-width range gives 0 rather than dividing by
     * zero.
     */
    private double normalize(final T value) {
        if (0d == absoluteMaxValuePrim - absoluteMinValuePrim) {
            return 0;
        }
        return (value.doubleValue() - absoluteMinValuePrim)
                / (absoluteMaxValuePrim - absoluteMinValuePrim);
    }

    /**
     * When the active pointer lifts, another pointer takes over: index 0 hands to 1, any other
     * index to 0. Its x becomes lastTouchX so the drag continues from there.
     */
    private final void handlePointerUp(final MotionEvent ev) {
        final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        final int pointerId = ev.getPointerId(pointerIndex);
        if (pointerId == activePointerId) {
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            lastTouchX = ev.getX(newPointerIndex);
            activePointerId = ev.getPointerId(newPointerIndex);
        }
    }

    /**
     * A hit is anywhere within half a thumb width of the thumb centre, on either side.
     */
    private boolean isThumbHit(final float x, final double value) {
        return Math.abs(x - normalizedToScreen(value)) <= thumbHalfWidth;
    }

    /**
     * Moves only the pressed thumb to the active pointer's x; the setters stop it crossing the
     * other thumb.
     */
    private void trackTouch(final MotionEvent event) {
        final int pointerIndex = event.findPointerIndex(activePointerId);
        final float x = event.getX(pointerIndex);

        if (Thumb.MIN.equals(pressedThumb)) {
            setNormalizedMinValue(screenToNormalized(x));
        } else if (Thumb.MAX.equals(pressedThumb)) {
            setNormalizedMaxValue(screenToNormalized(x));
        }
    }

    /**
     * Maps a fraction back into the absolute range and converts through numberType, e.g. range 0
     * to 100 and 0.555 give 55.5, returned as Long 55; the object is cast to T unchecked.
     */
    @SuppressWarnings("unchecked")
    private T denormalize(final double normalizedValue) {
        return (T)numberType.toNumber(absoluteMinValuePrim + normalizedValue
                * (absoluteMaxValuePrim - absoluteMinValuePrim));
    }

    /**
     * Removes the padding, then clamps to 0 to 1, e.g. width 300, padding 20 and x 160 give 140 /
     * 260, about 0.54, and x 5 gives 0. A view no wider than two paddings always gives 0.
     */
    private double screenToNormalized(final float screenCoord) {
        final int width = getWidth();
        if (width <= 2 * padding) {
            return 0d;
        } else {
            final double result = (screenCoord - padding)
                    / (width - 2 * padding);
            return Math.min(1d, Math.max(0d, result));
        }
    }

    /**
     * Inverse of screenToNormalized without clamping: 0 lands on the padding and 1 on the width
     * minus the padding.
     */
    private float normalizedToScreen(final double normalizedCoord) {
        return (float)(padding + normalizedCoord
                * (getWidth() - 2 * padding));
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The rectangle keeps the bar's vertical span for every draw below; only its left and
        // right change.
        final RectF rect = new RectF(padding,
                0.5f * (getHeight() - lineHeight), getWidth() - padding,
                0.5f * (getHeight() + lineHeight));

        // draw seek bar background line
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.GRAY);
        paint.setAntiAlias(true);
        canvas.drawRect(rect, paint);

        // draw seek bar active range line
        rect.left = normalizedToScreen(normalizedMinValue);
        rect.right = normalizedToScreen(normalizedMaxValue);

        paint.setColor(SELECTED_COLOR);
        canvas.drawRect(rect, paint);

        // draw range area background line
        if (null != rangeArea) {
            paint.setColor(RANGE_AREA_COLOR);

            int arraySize = rangeArea.size();
            T[] range;
            double minValue, maxValue;
            // Each area is clipped to the current selection and drawn over the selected line, e.g.
            // selection 0.2 to 0.6 and area 0.5 to 0.9 draw 0.5 to 0.6, while an area of 0.7 to
            // 0.9 is skipped. Null entries and entries with fewer than two values are skipped.
            for (int i = 0; i < arraySize; i++) {
                range = rangeArea.get(i);
                if (null == range || range.length < 2) {
                    continue;
                }
                minValue = normalize(range[0]);
                maxValue = normalize(range[1]);

                if (maxValue < normalizedMinValue ||
                        minValue > normalizedMaxValue) { // not in range
                    continue;
                }

                if (minValue < normalizedMinValue) {
                    minValue = normalizedMinValue;
                }
                if (maxValue > normalizedMaxValue) {
                    maxValue = normalizedMaxValue;
                }

                rect.left = normalizedToScreen(minValue);
                rect.right = normalizedToScreen(maxValue);

                canvas.drawRect(rect, paint);
            }
        }

        // draw minimum thumb
        drawThumb(normalizedMinValue, Thumb.MIN.equals(pressedThumb), canvas);

        // draw maximum thumb
        drawThumb(normalizedMaxValue, Thumb.MAX.equals(pressedThumb), canvas);
    }

    /**
     * Uses 200 pixels when the width is unconstrained and the offered width otherwise; the height
     * is the thumb height, lowered to the offered height when that is smaller, for both exact and
     * at-most modes.
     */
    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width;
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = 200;
        } else {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }

        final int height;
        final int thmbHeight = thumbNormal.getHeight();
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            height = thmbHeight;
        } else {
            height = Math.min(thmbHeight, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    /**
     * Expects the Bundle built by onSaveInstanceState; the restored fractions are not re-clamped,
     * and the absolute range is not part of the state, so setRange must still be called.
     */
    @Override
    protected void onRestoreInstanceState(final Parcelable parcel) {
        final Bundle bundle = (Bundle)parcel;
        super.onRestoreInstanceState(bundle.getParcelable("SUPER"));
        normalizedMinValue = bundle.getDouble("MIN");
        normalizedMaxValue = bundle.getDouble("MAX");
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Saves only the two normalized values beside the superclass state, which goes under the
        // SUPER key.
        final Bundle bundle = new Bundle();
        bundle.putParcelable("SUPER", super.onSaveInstanceState());
        bundle.putDouble("MIN", normalizedMinValue);
        bundle.putDouble("MAX", normalizedMaxValue);
        return bundle;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // A disabled bar consumes nothing and leaves the selection unchanged.
        if (!isEnabled())
            return false;

        final int pointerIndex;

        final int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Remember where the motion event started
                activePointerId = event.getPointerId(event.getPointerCount() - 1);
                pointerIndex = event.findPointerIndex(activePointerId);
                lastTouchX = event.getX(pointerIndex);
                pressedThumb = getThumbAt(lastTouchX);
                // A down away from both thumbs is handed to ImageView and nothing is dragged.
                if (pressedThumb == null) {
                    return super.onTouchEvent(event);
                }
                setPressed(true);
                invalidate();
                // Dragging starts on the down itself, so the thumb jumps to the finger before any
                // movement, and the parent is told not to take the moves that follow.
                beginDrag();
                trackTouch(event);
                disallowParentIntercept();
                break;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != null) {

                    if (!dragging) {
                        pointerIndex = event.findPointerIndex(activePointerId);
                        final float x = event.getX(pointerIndex);

                        // Dragging starts only once the finger has moved more than touchSlop
                        // pixels from where it went down.
                        if (Math.abs(x - lastTouchX) > touchSlop) {
                            setPressed(true);
                            invalidate();
                            beginDrag();
                            trackTouch(event);
                            disallowParentIntercept();
                        }
                    } else {
                        // Scroll to follow the motion event
                        trackTouch(event);
                    }

                    // With notifyWhileDragging set, every move with a pressed thumb is reported
                    // with dragging true.
                    if (notifyWhileDragging && listener != null) {
                        listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue(), true);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:

                // Both branches run trackTouch once more so the thumb ends at the lift position;
                // with no pressed thumb it does nothing.
                if (dragging) {
                    trackTouch(event);
                    endDrag();
                    setPressed(false);
                } else {
                    // Touch up when we never crossed the touch slop threshold
                    // should
                    // be interpreted as a tap-seek to that location.
                    beginDrag();
                    trackTouch(event);
                    endDrag();
                }

                pressedThumb = null;
                invalidate();
                // A final report with dragging false is sent on every up, whether or not a value
                // changed.
                if (listener != null) {
                    listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue(), false);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // The newest pointer becomes the active one, and later moves follow it.
                final int index = event.getPointerCount() - 1;
                lastTouchX = event.getX(index);
                activePointerId = event.getPointerId(index);
                invalidate();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                handlePointerUp(event);
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    endDrag();
                    setPressed(false);
                }
                invalidate();
                break;
        }
        // Every action that gets this far, including ones not listed, is consumed.
        return true;
    }

    void beginDrag() {
        dragging = true;
    }

    void endDrag() {
        dragging = false;
    }

    private void disallowParentIntercept() {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * Clamps between the min thumb and 1, e.g. min 0.4 and value 0.3 give 0.4, and value 1.2 gives
     * 1; the bar then redraws.
     */
    public void setNormalizedMaxValue(double value) {
        normalizedMaxValue = Math.max(0d, Math.min(1d, Math.max(value, normalizedMinValue)));
        invalidate();
    }

    /**
     * Clamps between 0 and the max thumb, e.g. max 0.6 and value 0.8 give 0.6.
     */
    public void setNormalizedMinValue(double value) {
        normalizedMinValue = Math.max(0d, Math.min(1d, Math.min(value, normalizedMaxValue)));
        invalidate();
    }

    public void setNotifyWhileDragging(boolean flag) {
        this.notifyWhileDragging = flag;
    }

    public void setOnRangeSeekBarChangeListener(
            OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    /**
     * The list is kept as given, so later changes to it show on the next draw.
     */
    public void setRangeArea(final ArrayList<T[]> rangeArea) {
        this.rangeArea = rangeArea;
    }

    /**
     * With a zero-width range the max thumb goes to the right end, since normalize would give 0.
     */
    public void setSelectedMaxValue(final T value) {
        if (0 == (absoluteMaxValuePrim - absoluteMinValuePrim)) {
            setNormalizedMaxValue(1d);
        } else {
            setNormalizedMaxValue(normalize(value));
        }
    }

    /**
     * With a zero-width range the min thumb goes to 0 whatever the value.
     */
    public void setSelectedMinValue(final T value) {
        if (0 == (absoluteMaxValuePrim - absoluteMinValuePrim)) {
            setNormalizedMinValue(0d);
        } else {
            setNormalizedMinValue(normalize(value));
        }
    }

    @SuppressWarnings("unchecked")
    public T getAbsoluteMaxValue() {
        return absoluteMaxValue;
    }

    @SuppressWarnings("unchecked")
    public T getAbsoluteMinValue() {
        return absoluteMinValue;
    }

    /**
     * Recomputed from the fraction on each call, so with range 0 to 100 a value set as 55.9 reads
     * back as 55.
     */
    public T getSelectedMaxValue() {
        return denormalize(normalizedMaxValue);
    }

    public T getSelectedMinValue() {
        return denormalize(normalizedMinValue);
    }

    private enum NumberType {
        LONG, DOUBLE, INTEGER, FLOAT, SHORT, BYTE, BIG_DECIMAL;

        /**
         * Boxes the double as the constant's kind; integral kinds cast, which truncates toward
         * zero, e.g. 7.9 becomes 7 and -7.9 becomes -7.
         */
        public Number toNumber(final double value) {
            switch (this) {
            case LONG:
                return new Long((long)value);
            case DOUBLE:
                return value;
            case INTEGER:
                return new Integer((int)value);
            case FLOAT:
                return new Float(value);
            case SHORT:
                return new Short((short)value);
            case BYTE:
                return new Byte((byte)value);
            case BIG_DECIMAL:
                return new BigDecimal(value);
            }
            throw new InstantiationError("can't convert " + this + " to a Number object");
        }
    };
}
