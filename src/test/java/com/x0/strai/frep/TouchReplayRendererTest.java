package com.x0.strai.frep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class TouchReplayRendererTest {
    /** A recorded step of events on device 1, each {delay ms, type, code, value}. */
    private static SequenceEvent record(int[][] events) {
        EffectBuffer eb = EffectBuffer.allocate(events.length);
        for (int i = 0; i < events.length; i++) {
            eb.writeEvent(i, (short) 1, events[i][0], (short) events[i][1], (short) events[i][2], events[i][3]);
        }
        SequenceEvent e = new SequenceEvent();
        e.type = 0;
        e.outline = new RecordTable.Record();
        e.outline.buf = eb.getData();
        return e;
    }

    /** Device 1 as the helper reports it: raw axes 1000 x 2000. */
    private static SharedPreferences devices(Context ctx) {
        DeviceDb.DeviceEntry d = new DeviceDb.DeviceEntry();
        d.path = "/dev/input/event1";
        d.name = "touch";
        d.location = "loc";
        d.uniqueId = "id";
        d.order = 1;
        d.xLength = 1000;
        d.yLength = 2000;
        ArrayList<DeviceDb.DeviceEntry> list = new ArrayList<DeviceDb.DeviceEntry>();
        list.add(d);
        SharedPreferences prefs = ctx.getSharedPreferences("frepdevices", 0);
        DeviceDb.saveDevices(prefs, list);
        return prefs;
    }

    /** The editor's redraw of the whole selection (speed 0): a drag from raw (500,1000) to (800,1600). */
    @Test
    public void drawsRecordedTraceWhereTouched() {
        Context ctx = RuntimeEnvironment.getApplication();
        ArrayList<SequenceEvent> elements = new ArrayList<SequenceEvent>();
        elements.add(record(new int[][]{{0, 3, 53, 500}, {0, 3, 54, 1000}, {0, 0, 0, 0},
                {100, 3, 53, 800}, {0, 3, 54, 1600}, {0, 0, 0, 0}}));
        TouchReplayRenderer player = new TouchReplayRenderer(elements, ctx, devices(ctx), 0, null, null);
        Bitmap bmp = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);

        player.restartRange(-1, -1);
        Point p = player.render(bmp, null, 0, false);

        // Raw units scaled to the 100 x 200 bitmap; the footprint's tip (15,1) is put on the touch.
        assertEquals(new Point(80, 160), p);
        String drawn = Shadows.shadowOf(bmp).getDescription();
        assertTrue(drawn, drawn.contains("drawable/touchcheck_green transformed by"));
        assertTrue(drawn, drawn.contains("translate 65.0 159.0"));
    }

    /** Two taps 400 ms apart: the lift closes the first stroke, and the second starts at the lift. */
    @Test
    public void strokesSplitAtLiftAndFindBySelectionTime() {
        Context ctx = RuntimeEnvironment.getApplication();
        ArrayList<SequenceEvent> elements = new ArrayList<SequenceEvent>();
        elements.add(record(new int[][]{{0, 3, 53, 100}, {0, 3, 54, 200}, {0, 0, 0, 0}, {50, 3, 57, -1}, {0, 0, 0, 0},
                {400, 3, 53, 300}, {0, 3, 54, 400}, {0, 0, 0, 0}, {50, 3, 57, -1}, {0, 0, 0, 0}}));

        ArrayList<TouchReplayRenderer.Stroke> strokes = TouchReplayRenderer.buildStrokes(elements, devices(ctx));

        assertEquals(2, strokes.size());
        TouchReplayRenderer.Stroke a = strokes.get(0), b = strokes.get(1);
        assertEquals("0 0 50 0 4", a.startTime + " " + a.touchTime + " " + a.endTime + " " + a.startEvent + " " + a.endEvent);
        assertEquals("50 450 500 5 9", b.startTime + " " + b.touchTime + " " + b.endTime + " " + b.startEvent + " " + b.endEvent);
        assertEquals(new Rect(300, 400, 300, 400), b.bounds);
        assertEquals(new Point(1000, 2000), b.anchor);
        assertEquals(1, TouchReplayRenderer.findStrokeIndex(strokes, 300));
        assertEquals(1, TouchReplayRenderer.findNearestStroke(strokes, 40, true));
        assertEquals(0, TouchReplayRenderer.findNearestStroke(strokes, 100, false));
    }
}
