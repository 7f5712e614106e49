package com.x0.strai.frep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class RangeSeekBarTest {
    private static MotionEvent touch(int action, float x) {
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, action, x, 20, 0);
    }

    /** Set up as TrackEditView does; the max thumb (40 px wide, so at x 220 of 240) is dragged to the middle. */
    @Test
    public void draggingMaxThumbReportsRange() {
        RangeSeekBar<Long> bar = new RangeSeekBar<Long>(RuntimeEnvironment.getApplication(), null);
        final ArrayList<String> reports = new ArrayList<String>();
        bar.init();
        bar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Long>() {
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> b, Long min, Long max, boolean dragging) {
                reports.add(min + "-" + max + (dragging ? " dragging" : ""));
            }
        });
        bar.setRange(0L, 1000L);
        bar.setNotifyWhileDragging(true);
        bar.measure(View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 240, 40);

        bar.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 220));
        bar.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 120));
        Bitmap bmp = Bitmap.createBitmap(240, 40, Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(bmp));
        bar.onTouchEvent(touch(MotionEvent.ACTION_UP, 120));

        assertEquals(Arrays.asList("0-500 dragging", "0-500"), reports);
        assertEquals(Long.valueOf(500), bar.getSelectedMaxValue());
        // The held thumb is drawn pressed, centred on the dragged position.
        assertTrue(Shadows.shadowOf(bmp).getDescription().contains("drawable/seek_thumb_pressed at (100,0)"));
    }
}
