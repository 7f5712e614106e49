/*
 * A LinearLayout that holds an integer point kept within inclusive min/max bounds, shows it as
 * "x,y" text, and lets four arrow images nudge x or y by touch. Every setter writes into the
 * shared point, minPoint and maxPoint objects and then calls clampPoint, which clamps and
 * schedules a text refresh. Refreshes are coalesced into one posted Runnable when the view has a
 * Handler, and are written at once otherwise. The edit text and arrows are only found in
 * onFinishInflate, so text writes depend on that having run. A touch on an arrow turns finger
 * travel since the press into a step count, applies it to the value captured at the press, and
 * notifies the listener only when the point actually changed.
 */
package com.x0.strai.frep;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Class for holding and editing an (x,y) coordinate. */
public class StrEditPoint extends LinearLayout implements View.OnTouchListener {

    /** Interface callback */
    public interface OnPointChangedListener {
        public void onPointChanged(StrEditPoint strPoint, Point value);
    }

    EditText editText;
    TextView label;
    ImageView xMinusView, xPlusView, yMinusView, yPlusView;
    Point point, minPoint, maxPoint;  // limits point to be inside min/max (inclusive)

    boolean dragging = false;
    Point downTouch, downPoint;
    float density;

    OnPointChangedListener listener = null;
    /**
     * Set while a text refresh is posted, so a burst of changes within 50 ms produces one setText
     * showing the latest point; volatile because it is read and cleared from both the caller and
     * the posted task.
     */
    private volatile boolean updatePending = false;
    private Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            editText.setText(point.x + "," + point.y);
            updatePending = false;
        }
    };
    /**
     * Without a Handler (view not attached) the text is written immediately; with one, the task is
     * posted and later calls return early until it runs.
     */
    private void scheduleTextUpdate() {
        if (updatePending) {
            return;
        }
        final Handler h = getHandler();
        if (h != null) {
            updatePending = true;
            // Removing first guarantees at most one copy of the task is queued.
            h.removeCallbacks(updateTask);
            h.postDelayed(updateTask, 50);
        }
        else {
            editText.setText(point.x + "," + point.y);
        }
    }

    public StrEditPoint(Context context) {
        super(context);
        initValues(null);
    }

    public StrEditPoint(Context context, AttributeSet attrs) {
        super(context, attrs);
        initValues(attrs);
    }

    public StrEditPoint(Context context, AttributeSet attrs,
            int defStyle) {
        this(context, attrs);
    }

    private void initValues(AttributeSet attrs) {
        point = new Point(0,0);
        minPoint = new Point(0,0);
        maxPoint = new Point(100,100);
        downTouch = new Point(-1,-1);
        downPoint = new Point(-1,-1);
        final DisplayMetrics dm = getResources().getDisplayMetrics();
        // Falls back to 1.5 when metrics are unavailable; the density sets the drag step size in
        // onTouch.
        density = (dm != null) ? dm.density : 1.5f;
    }

    /**
     * Max is applied before min, so if the bounds cross, min wins: with maxPoint.x 5, minPoint.x
     * 10 and x 7, x goes to 5 and then to 10.
     */
    private void clampPoint() {
        if (point.x > maxPoint.x) { point.x = maxPoint.x; }
        if (point.y > maxPoint.y) { point.y = maxPoint.y; }
        if (point.x < minPoint.x) { point.x = minPoint.x; }
        if (point.y < minPoint.y) { point.y = minPoint.y; }
        scheduleTextUpdate();
    }

    /** Set the point location of this StrEditPoint. */
    public void setPointXY(int x, int y) {
        point.set(x, y);
        clampPoint();
    }

    /** Set the point and min/max bounds. */
    public void setPointAndBounds(int x, int y, int xMax, int yMax, int xMin, int yMin) {
        point.set(x, y);
        maxPoint.set(xMax, yMax);
        minPoint.set(xMin, yMin);
        clampPoint();
    }

    public Point getMaxPoint() {
        return maxPoint;
    }

    public Point getMinPoint() {
        return minPoint;
    }

    @Override
    protected void onFinishInflate() {
        editText = (EditText) findViewById(R.id.editText_point);
        label = (TextView) findViewById(android.R.id.title);
        xMinusView = (ImageView) findViewById(R.id.iview_xminus);
        xPlusView = (ImageView) findViewById(R.id.iview_xplus);
        yMinusView = (ImageView) findViewById(R.id.iview_yminus);
        yPlusView = (ImageView) findViewById(R.id.iview_yplus);
        xMinusView.setOnTouchListener(this);
        xPlusView.setOnTouchListener(this);
        yMinusView.setOnTouchListener(this);
        yPlusView.setOnTouchListener(this);
        scheduleTextUpdate();
        super.onFinishInflate();
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        final boolean negative, horizontal;
        if (v == xMinusView) {
            negative = true;
            horizontal = true;
        }
        else if (v == xPlusView) {
            negative = false;
            horizontal = true;
        }
        else if (v == yMinusView) {
            negative = true;
            horizontal = false;
        }
        else if (v == yPlusView) {
            negative = false;
            horizontal = false;
        }
        else {
            // Returning false for any other view leaves its touch unhandled.
            return false;
        }
        // Snapshot used at the end to fire the listener only on a real change.
        Point pointOld = new Point();
        pointOld.set(point.x, point.y);
        final ImageView motionView = (ImageView) v;
        final int action = e.getActionMasked();
        final int rx = (int) e.getRawX();
        final int ry = (int) e.getRawY();
        // Steps are Manhattan distance from the press divided by 16 dp in pixels, minus one. At
        // density 2 a step is 32 px: a 70 px drag gives 70/32 - 1 = 1, and under 32 px gives -1,
        // which the mag >= 0 check ignores. On ACTION_DOWN downTouch is still the previous press,
        // so mag is computed but not used.
        int mag = (Math.abs(downTouch.x - rx) +
                Math.abs(downTouch.y - ry)) / (int) (density * 16.f) - 1;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                dragging = false;
                downPoint.set(point.x, point.y);
                downTouch.set(rx, ry);
                motionView.setImageResource(negative ? R.drawable.ic_edit_leftminus_down
                        : R.drawable.ic_edit_rightplus_down);
                return true;
            // After a drag, a release below the first step keeps mag negative and leaves the point
            // as the move events set it.
            case MotionEvent.ACTION_UP:
                // a plain tap moves by at least one step
                if (!dragging && mag < 1) {
                    mag = 1;
                }
                dragging = false;
                motionView.setImageResource(negative ? R.drawable.ic_edit_leftminus_up
                        : R.drawable.ic_edit_rightplus_up);
                // fall through
            case MotionEvent.ACTION_MOVE:
                if (mag >= 0) {
                    dragging = true;
                    if (horizontal) {
                        // Offsets are taken from downPoint rather than accumulated, so dragging
                        // back toward the press shrinks the change.
                        point.x = negative ? downPoint.x - mag : downPoint.x + mag;
                    }
                    else {
                        point.y = negative ? downPoint.y - mag : downPoint.y + mag;
                    }
                    clampPoint();
                }
                break;
            default:
                break;
        }
        // The listener receives the live point object, not a copy.
        if (listener != null && (pointOld.x != point.x || pointOld.y != point.y)) {
            listener.onPointChanged(this, point);
        }
        return true;
    }

    /** Set the label of this StrEditPoint. */
    public void setLabel(CharSequence text) {
        if (label != null) {
            label.setText(text);
        }
    }

    /** Set the max point limit of this StrEditPoint. */
    public void setMaxPoint(Point newMax) {
        maxPoint.set(newMax.x, newMax.y);
        clampPoint();
    }

    /** Set the min point limit of this StrEditPoint. */
    public void setMinPoint(Point newMin) {
        minPoint.set(newMin.x, newMin.y);
        clampPoint();
    }

    /** Set the interface callback to be used when the point changes in this StrEditPoint. */
    public void setOnPointChangedListener(OnPointChangedListener l) {
        listener = l;
    }

    /** Set the point of this StrEditPoint. */
    public void setPoint(Point newPoint) {
        point.set(newPoint.x, newPoint.y);
        clampPoint();
    }
}
