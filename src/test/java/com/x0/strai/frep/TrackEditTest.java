package com.x0.strai.frep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import device.DeviceStandIn;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** The touch-track editor, opened from a recorded step of the sequence editor. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceStandIn.class)
public class TrackEditTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private FingerDatabase database() {
        return FingerDatabase.getInstance(context, FingerDatabase.resolveStoragePath(context, "$SDDEFAULT"));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private final LauncherTest launcher = new LauncherTest();

    @After
    public void stopHelper() throws Exception {
        launcher.stopHelper();
    }

    /**
     * A sequence item whose one step is a wait of 0.5 s and a recording on device 1: a tap at
     * (100,200) lifted after 50 ms, then 400 ms later a drag from (500,1000) to (800,1600).
     */
    private long recordedStep() {
        FingerDatabase db = database();
        assertTrue(db.openWritable(500));
        long id = db.insertFinger(0x100002, 1, 1, 1, 0, "tap and drag", "", "com.example", "", -1, 0, 0);
        int[][] ev = {{0, 3, 53, 100}, {0, 3, 54, 200}, {0, 0, 0, 0}, {50, 3, 57, -1}, {0, 0, 0, 0},
                {400, 3, 53, 500}, {0, 3, 54, 1000}, {0, 0, 0, 0}, {100, 3, 53, 800}, {0, 3, 54, 1600}, {0, 0, 0, 0},
                {50, 3, 57, -1}, {0, 0, 0, 0}};
        EffectBuffer eb = EffectBuffer.allocate(ev.length);
        for (int i = 0; i < ev.length; i++) {
            eb.writeEvent(i, (short) 1, ev[i][0], (short) ev[i][1], (short) ev[i][2], ev[i][3]);
        }
        SequenceEvent rec = new SequenceEvent();
        rec.outline = new RecordTable.Record();
        rec.outline.buf = eb.getData();
        rec.outline.recTime = 600;
        Route step = Route.createFlaggedRoute(0L, 500, 0, "tap and drag", false);
        step.addElement(rec);
        step.index = 0;
        ItemList menu = new ItemList();
        menu.listId = id;
        menu.add(step);
        assertTrue(db.replaceMenu(id, menu, new ArrayList<Long>()) > 0);
        db.clearBusy();
        return id;
    }

    private EditSequenceActivity open(long id) {
        Intent intent = new Intent(context, EditSequenceActivity.class).putExtra("editfinger", id);
        return Robolectric.buildActivity(EditSequenceActivity.class, intent).setup().get();
    }

    /** The step's row icon: a step holding a recording opens in the track editor. */
    private static TrackEditView editTrace(EditSequenceActivity editor) {
        ListView list = (ListView) editor.findViewById(R.id.list);
        list.getAdapter().getView(0, null, list).findViewById(R.id.ibutton_icon).performClick();
        idle();
        return (TrackEditView) ShadowDialog.getLatestDialog().findViewById(R.id.surfview).getParent();
    }

    private static int[] events(SequenceEvent rec, boolean delays) {
        EffectBuffer eb = new EffectBuffer(rec.outline.buf);
        ArrayList<EffectBuffer.InputEvent2> list = new ArrayList<EffectBuffer.InputEvent2>();
        eb.readEvents(list);
        int[] values = new int[list.size()];
        for (int i = 0; i < values.length; i++)
            values[i] = delays ? list.get(i).microseconds : list.get(i).value;
        return values;
    }

    /** The step as saved: its wait and recording, read back from the database. */
    private Route saved(long id) {
        FingerDatabase db = database();
        assertTrue(db.openWritable(500));
        Route step = db.loadMenuById(id).get(0);
        db.clearBusy();
        assertEquals(2, step.size());
        assertTrue(step.elementAt(1).isRecord());
        return step;
    }

    private static void clickMenu(TrackEditView view, int itemId) {
        view.findViewById(R.id.ibutton_icon).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
        idle();
    }

    private static void apply(Dialog dialog) {
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The range bar's thumbs released around the drag (the second stroke, 550..1100 ms). */
    private static void selectDrag(TrackEditView view) {
        assertEquals(2, view.getStrokes().size());
        view.onRangeSeekBarValuesChanged((RangeSeekBar<?>) view.findViewById(R.id.seekBar), 600L, 1100L, false);
        idle();
    }

    @Test
    public void trimmedTraceIsDrawnAndSavedWithTheStep() throws Exception {
        LauncherTest.launchWithHelper("mykey"); // the launcher learns device 1, the touchscreen
        long id = recordedStep();
        EditSequenceActivity editor = open(id);
        TrackEditView view = editTrace(editor);
        Dialog trace = ShadowDialog.getLatestDialog();
        selectDrag(view);

        // the selection is drawn over the frame: footprints up to where the drag ended, raw
        // (800,1600) of the touchscreen's 1080 x 1920 on the 320 x 470 frame, the footprint's tip (15,1) on it
        view.draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
        String drawn = shadowOf(view.overlayFrame.bitmap).getDescription();
        assertTrue(drawn, drawn.contains("drawable/touchcheck_green transformed by"));
        assertTrue(drawn, drawn.contains("translate 222.0 390.0"));

        clickMenu(view, R.id.menu_clipselected);
        assertTrue(view.isEdited());
        apply(trace);
        assertTrue(shadowOf(editor).clickMenuItem(1));
        idle();

        // the step keeps the drag alone, after its own 400 ms wait
        Route step = saved(id);
        assertEquals(400, step.elementAt(0).section.timeout);
        assertEquals("[500, 1000, 0, 800, 1600, 0, -1, 0]", Arrays.toString(events(step.elementAt(1), false)));
    }

    @Test
    public void waitBeforeSelectedStrokeIsSet() throws Exception {
        LauncherTest.launchWithHelper("mykey"); // the launcher learns device 1, the touchscreen
        long id = recordedStep();
        EditSequenceActivity editor = open(id);
        TrackEditView view = editTrace(editor);
        Dialog trace = ShadowDialog.getLatestDialog();
        selectDrag(view);

        clickMenu(view, R.id.menu_setselectwait);
        EditText wait = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editText_wait);
        assertEquals("0.4", wait.getText().toString());
        ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.button_page)).performClick();
        wait.setText("1.5");
        apply(ShadowDialog.getLatestDialog());
        apply(trace);
        assertTrue(shadowOf(editor).clickMenuItem(1));
        idle();

        // mode "+" adds 1.5 s to the drag's 0.4 s wait; the tap and the step's wait stay
        Route step = saved(id);
        assertEquals(500, step.elementAt(0).section.timeout);
        assertEquals("[0, 0, 0, 50, 0, 1900, 0, 0, 100, 0, 0, 50, 0]", Arrays.toString(events(step.elementAt(1), true)));
    }

    @Test
    public void waitOfLoneDecimalPointIsZero() throws Exception {
        LauncherTest.launchWithHelper("mykey");
        long id = recordedStep();
        EditSequenceActivity editor = open(id);
        TrackEditView view = editTrace(editor);
        Dialog trace = ShadowDialog.getLatestDialog();
        selectDrag(view);

        clickMenu(view, R.id.menu_setselectwait);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editText_wait)).setText(".");
        apply(ShadowDialog.getLatestDialog());
        apply(trace);
        assertTrue(shadowOf(editor).clickMenuItem(1));
        idle();

        // "." counts as an empty field, 0 s: the drag follows the tap at once
        Route step = saved(id);
        assertEquals("[0, 0, 0, 50, 0, 0, 0, 0, 100, 0, 0, 50, 0]", Arrays.toString(events(step.elementAt(1), true)));
    }

    @Test
    public void splitSelectionMakesTwoSavedSteps() throws Exception {
        LauncherTest.launchWithHelper("mykey"); // the launcher learns device 1, the touchscreen
        long id = recordedStep();
        EditSequenceActivity editor = open(id);
        TrackEditView view = editTrace(editor);
        Dialog trace = ShadowDialog.getLatestDialog();
        selectDrag(view);

        clickMenu(view, R.id.menu_splitselectedunselected);
        apply(ShadowDialog.getLatestDialog());
        assertFalse(trace.isShowing());
        assertTrue(shadowOf(editor).clickMenuItem(1));
        idle();

        // the tap after the step's 0.5 s wait, then the drag after its own 0.4 s wait; each packet as
        // sent starts at once (no leading delay), so each gap is waited once, in its wait step
        FingerDatabase db = database();
        assertTrue(db.openWritable(500));
        ItemList steps = db.loadMenuById(id);
        db.clearBusy();
        assertEquals(2, steps.size());
        assertEquals(500, steps.get(0).elementAt(0).section.timeout);
        assertEquals("[100, 200, 0, -1, 0]", Arrays.toString(events(steps.get(0).elementAt(1), false)));
        assertEquals(0, new EffectBuffer(steps.get(0).elementAt(1).outline.buf).getDelay());
        assertEquals("[0, 0, 0, 50, 0]", Arrays.toString(events(steps.get(0).elementAt(1), true)));
        assertEquals(400, steps.get(1).elementAt(0).section.timeout);
        assertEquals("[500, 1000, 0, 800, 1600, 0, -1, 0]", Arrays.toString(events(steps.get(1).elementAt(1), false)));
        assertEquals(0, new EffectBuffer(steps.get(1).elementAt(1).outline.buf).getDelay());
        assertEquals("[0, 0, 0, 100, 0, 0, 50, 0]", Arrays.toString(events(steps.get(1).elementAt(1), true)));
    }
}
