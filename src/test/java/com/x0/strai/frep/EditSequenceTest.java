package com.x0.strai.frep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The sequence editor (jobs J10, J11). */
@RunWith(RobolectricTestRunner.class)
public class EditSequenceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private FingerDatabase database() {
        return FingerDatabase.getInstance(context, FingerDatabase.resolveStoragePath(context, "$SDDEFAULT"));
    }

    /** A sequence item with no steps yet, as the manager stores one. */
    private long newSequence(String name) {
        FingerDatabase db = database();
        assertTrue(db.openWritable(500));
        long id = db.insertFinger(0x100000, 1, 1, 1, 0, name, "", "com.example", "", -1, 0, 0);
        db.clearBusy();
        return id;
    }

    /** Opens the editor with the intent the manager's showEditor sends. */
    private EditSequenceActivity open(long id) {
        Intent intent = new Intent(context, EditSequenceActivity.class).putExtra("editfinger", id);
        return Robolectric.buildActivity(EditSequenceActivity.class, intent).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(FunctionUnitView panel, int id, String text) {
        ((EditText) panel.findViewById(id)).setText(text);
    }

    private static void apply() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String rowText(EditSequenceActivity editor, int position, int id) {
        ListView list = (ListView) editor.findViewById(R.id.list);
        FunctionItemView row = (FunctionItemView) list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void waitAndTouchStepsAreSavedAndReopened() {
        long id = newSequence("login");
        EditSequenceActivity editor = open(id);
        assertEquals(0, editor.getSequence().size());

        editor.addStep(0);
        assertTrue(editor.getUnitView() instanceof EditFuncUnitWaitView);
        type(editor.getUnitView(), R.id.editText_wait, "2.5");
        apply();
        editor.addStep(12);
        assertTrue(editor.getUnitView() instanceof EditFuncUnitTouchView);
        type(editor.getUnitView(), R.id.editText_x, "100");
        type(editor.getUnitView(), R.id.editText_y, "200");
        apply();
        assertTrue(shadowOf(editor).clickMenuItem(1));
        idle();
        editor.finish();

        EditSequenceActivity reopened = open(id);
        assertEquals(2, reopened.getSequence().size());
        assertEquals(2500, reopened.getSequence().get(0).getPrimaryAction().timeout);
        assertEquals("(100 200 0 0)", reopened.getSequence().get(1).getPrimaryAction().content);
        assertEquals("Wait 2.5s", rowText(reopened, 0, R.id.text_seconds));
        assertEquals("Tap", rowText(reopened, 1, R.id.text_summary));
        assertEquals("(100,200)", rowText(reopened, 1, R.id.text_appname));
        // the sequence that plays holds both steps, and the item its new length
        FingerDatabase db = database();
        assertTrue(db.openWritable(500));
        PlaybackList steps = db.loadSeqById(id);
        assertNotNull(steps);
        assertEquals(2, steps.size());
        assertEquals(12, steps.elementAt(1).section.type);
        assertEquals(2500, db.loadFinger(id).extra);
        db.clearBusy();
    }
}
