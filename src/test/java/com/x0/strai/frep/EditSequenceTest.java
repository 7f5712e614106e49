package com.x0.strai.frep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** The sequence editor and its variables script. */
@RunWith(RobolectricTestRunner.class)
public class EditSequenceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private FingerDatabase database() {
        return FingerDatabase.getInstance(context, FingerDatabase.resolveStoragePath(context, "$SDDEFAULT"));
    }

    /** A sequence item with no steps yet, as the manager stores one (on its Front page). */
    private long newSequence(String name) {
        FingerDatabase db = database();
        assertTrue(db.openWritable(500));
        long id = db.insertFinger(0x100002, 1, 1, 1, 0, name, "", "com.example", "", -1, 0, 0);
        db.clearBusy();
        return id;
    }

    /** Opens the editor with the intent the manager's showEditor sends. */
    private EditSequenceActivity open(long id) {
        Intent intent = new Intent(context, EditSequenceActivity.class).putExtra("editfinger", id);
        return Robolectric.buildActivity(EditSequenceActivity.class, intent).setup().get();
    }

    /** Opens the editor from the manager: the item's row, then Edit sequence in its menu. */
    private EditSequenceActivity openFromManager(String name) {
        ManageFingerActivity manager = Robolectric.buildActivity(ManageFingerActivity.class).setup().get();
        idle();
        View page = manager.getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + R.id.pager + ":" + manager.tabhost.getCurrentTab()).getView();
        ListView list = (ListView) page.findViewById(R.id.list);
        assertEquals(name, ((FunctionInfo) list.getAdapter().getItem(0)).name);
        list.getAdapter().getView(0, null, list).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_editsequence));
        Intent intent = shadowOf(manager).getNextStartedActivity();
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

    /** The steps the editor's list shows. */
    static ArrayList<Route> steps(EditSequenceActivity editor) {
        ListAdapter rows = ((ListView) editor.findViewById(R.id.list)).getAdapter();
        ArrayList<Route> steps = new ArrayList<Route>();
        for (int i = 0; i < rows.getCount(); i++)
            steps.add((Route) rows.getItem(i));
        return steps;
    }

    /** The step panel the editor shows in its dialog. */
    static FunctionUnitView panel() {
        View v = ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.custom)).getChildAt(0);
        return (v instanceof FunctionUnitView) ? (FunctionUnitView) v : null;
    }

    private static String rowText(EditSequenceActivity editor, int position, int id) {
        ListView list = (ListView) editor.findViewById(R.id.list);
        FunctionItemView row = (FunctionItemView) list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void waitAndTouchStepsAreSavedAndReopened() {
        long id = newSequence("login");
        EditSequenceActivity editor = openFromManager("login");
        assertEquals(0, steps(editor).size());

        editor.addStep(0);
        assertTrue(panel() instanceof EditFuncUnitWaitView);
        type(panel(), R.id.editText_wait, "2.5");
        apply();
        editor.addStep(12);
        assertTrue(panel() instanceof EditFuncUnitTouchView);
        type(panel(), R.id.editText_x, "100");
        type(panel(), R.id.editText_y, "200");
        apply();
        assertTrue(shadowOf(editor).clickMenuItem(1));
        idle();
        editor.finish();

        EditSequenceActivity reopened = open(id);
        assertEquals(2, steps(reopened).size());
        assertEquals(2500, steps(reopened).get(0).getPrimaryAction().timeout);
        assertEquals("(100 200 0 0)", steps(reopened).get(1).getPrimaryAction().content);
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

    /** Fills the statement editor of a variables panel as its fields and operator menu would, then Apply. */
    private static Instruction addStatement(EditFuncUnitVariableView panel, String dst, String ref, String op, String opref) {
        panel.addNewVariable(null);
        EditVarContentView statement = panel.varContentView;
        statement.onMenuItemSelected(statement.findViewById(R.id.button_op), 1, op, false);
        ((EditText) statement.findViewById(R.id.auto_dstvar)).setText(dst);
        ((EditText) statement.findViewById(R.id.auto_ref)).setText(ref);
        ((EditText) statement.findViewById(R.id.auto_opref)).setText(opref);
        apply();
        return statement.getVarContent();
    }

    @Test
    public void variablesStepRunsItsStatementAndRefusesAnEmptyDestination() {
        long id = newSequence("count");
        EditSequenceActivity editor = open(id);
        editor.addStep(14);
        AlertDialog panelDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditFuncUnitVariableView panel = (EditFuncUnitVariableView) panel();
        Instruction first = addStatement(panel, "count", "3", "+", "4");
        assertEquals("count=num:3 + 4", first.toSource());

        // the destination emptied: Done does not apply it, Apply keeps the statement as it was
        panel.showEditDialog(first);
        EditVarContentView statement = panel.varContentView;
        AlertDialog statementDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText dst = (EditText) statement.findViewById(R.id.auto_dstvar);
        dst.setText("");
        dst.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(statementDialog.isShowing());
        assertTrue(((TextView) statement.findViewById(R.id.tv_chkmsg)).getText().length() > 0);
        statementDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("count=num:3 + 4", first.toSource());
        // a statement typed whole into the top field, then Done
        panel.addNewVariable(null);
        EditText whole = (EditText) panel.varContentView.findViewById(R.id.editText_label);
        whole.setText("total=num:count + 1");
        whole.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals("total=num:count + 1", panel.varContentView.getVarContent().toSource());

        panelDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(editor.saveSequence());
        editor.finish();

        String script = steps(open(id)).get(0).getPrimaryAction().content;
        HashMap<String, String> vars = new HashMap<>();
        assertEquals(0, RuleEngine.runLines(context, script, vars, new HashSet<String>(),
                new ToastHelper(context, new Handler(Looper.getMainLooper()))));
        assertEquals("7.0", vars.get("count"));
        assertEquals("8.0", vars.get("total"));
    }

    /** Moving and deleting steps keeps the jump codes on the steps they named. */
    @Test
    public void movedAndDeletedStepsKeepTheirTargets() {
        EditSequenceActivity editor = open(newSequence("jumps"));
        Route a = editor.addStep(0);
        apply();
        Route b = editor.addStep(0);
        apply();
        Route c = editor.addStep(0);
        apply();
        a.startCode = 3;	// on success to c
        c.endCode = 2;	// on failure to b
        editor.moveStep(c, 0);
        assertEquals(0, c.index);
        assertEquals(1, a.startCode);
        assertEquals(3, c.endCode);

        ListView list = (ListView) editor.findViewById(R.id.list);
        ((FunctionItemView) list.getAdapter().getView(0, null, list)).setChecked(true);
        editor.deleteChecked();
        assertEquals(2, steps(editor).size());
        assertEquals(0, a.index);
        assertEquals(0, a.startCode);	// c is gone: the next step
        assertEquals(1, b.index);
    }

    /** An item holding a 2 s swipe recorded on device 1, as the recorder saves one. */
    private long recorded(String name, int flags, int repeat) {
        FingerDatabase db = database();
        assertTrue(db.openWritable(500));
        long id = db.insertFinger(flags, 1, 1, repeat, 0, name, "", "com.example", "", -1, 0, 2000);
        EffectBuffer eb = EffectBuffer.allocate(6);
        int[][] ev = {{0, 3, 53, 100}, {0, 3, 54, 200}, {0, 0, 0, 0}, {2000, 3, 53, 300}, {0, 3, 54, 400}, {0, 0, 0, 0}};
        for (int i = 0; i < ev.length; i++)
            eb.writeEvent(i, (short) 1, ev[i][0], (short) ev[i][1], (short) ev[i][2], ev[i][3]);
        SequenceEvent rec = new SequenceEvent();
        rec.outline = new RecordTable.Record();
        rec.outline.recTime = 2000;
        rec.outline.buf = eb.getData();
        PlaybackList steps = new PlaybackList();
        steps.listId = id;
        steps.addElement(rec);
        assertTrue(db.saveNodeList(steps));
        assertTrue(db.replaceSequence(id, steps) > 0);
        db.clearBusy();
        return id;
    }

    /** The add menu's procedure entry: the item pane, its list. */
    private static ListView itemPane(EditSequenceActivity editor) {
        int entry = 0;
        while (BaseEditActivity.STEP_TYPES[entry] != 17)
            entry++;
        assertTrue(shadowOf(editor).clickMenuItem(0x100 + entry));
        return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
    }

    private static String label(ListAdapter items, int position) {
        return ((FunctionInfo) items.getItem(position)).name;
    }

    @Test
    public void itemPaneFiltersByLabelAndPutsARecordingInAsItsSteps() {
        long id = newSequence("morning");
        recorded("swipe left", 2, 2);
        recorded("swipe right", 2, 1);
        recorded("tap", 2, 1);
        EditSequenceActivity editor = open(id);
        ListView items = itemPane(editor);
        assertEquals(4, items.getAdapter().getCount());

        EditText label = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editText_label);
        assertTrue(label.requestFocus());
        label.setText("swipe");
        assertEquals(2, items.getAdapter().getCount());
        assertEquals("swipe left", label(items.getAdapter(), 0));
        assertEquals("swipe right", label(items.getAdapter(), 1));

        // picked: the recording repeats twice, so it comes in between loop marks
        View row = items.getAdapter().getView(0, null, items);
        assertTrue(row instanceof FingerItemView);
        items.performItemClick(row, 0, 0);
        idle();
        assertEquals(3, steps(editor).size());
        assertTrue(editor.saveSequence());
        editor.finish();

        ArrayList<Route> steps = steps(open(id));
        assertEquals(3, steps.size());
        assertEquals(512, steps.get(0).getFirstSegment().type);
        assertEquals(3, steps.get(0).endCode);
        assertEquals(2, steps.get(0).getFirstSegment().variant);
        assertEquals("swipe left", steps.get(1).title);
        assertEquals(2, steps.get(1).size());
        assertEquals(2000, steps.get(1).elementAt(1).outline.recTime);
        assertEquals(1024, steps.get(2).getFirstSegment().type);
        assertEquals(4000, database().loadFinger(id).extra);	// the 2 s recording twice
    }

    @Test
    public void procedureStepNamesThePickedItem() {
        long id = newSequence("evening");
        recorded("swipe", 2, 1);
        long proc = recorded("unlock", 0x400000, 1);
        EditSequenceActivity editor = open(id);
        ListView items = itemPane(editor);
        assertEquals(2, items.getAdapter().getCount());	// procedures are not among the shown items

        // the filter button's menu: procedures only
        ShadowDialog.getLatestDialog().findViewById(R.id.button_fid).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_proconly));
        assertEquals(1, items.getAdapter().getCount());
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        idle();
        assertTrue(panel() instanceof EditFuncUnitProcView);
        assertEquals("unlock", ((TextView) panel().findViewById(R.id.text_appname)).getText().toString());
        apply();
        assertTrue(editor.saveSequence());
        editor.finish();

        Route step = steps(open(id)).get(0);
        assertEquals(17, step.getPrimaryAction().type);
        assertEquals(proc, step.getPrimaryAction().memId);
        assertEquals("unlock", rowText(open(id), 0, R.id.text_appname));
        // the sequence that plays calls the procedure's recording
        FingerDatabase db = database();
        assertTrue(db.openWritable(500));
        PlaybackList played = db.loadSeqById(id);
        db.clearBusy();
        assertEquals(2000, played.elementAt(played.size() - 1).outline.recTime);
        assertEquals(2000, db.loadFinger(id).extra);
    }

    /** A substring range with both groups set comes back from its dialog as it was. */
    @Test
    public void substringRangeKeepsAllFourEdges() {
        EditSequenceActivity editor = open(newSequence("cut"));
        editor.addStep(14);
        EditFuncUnitVariableView panel = (EditFuncUnitVariableView) panel();
        panel.addNewVariable(null);
        EditVarContentView statement = panel.varContentView;
        EditText opref = (EditText) statement.findViewById(R.id.auto_opref);
        opref.setText("(1 2 3 4)");
        statement.onMenuItemSelected(statement.findViewById(R.id.button_opref), 65538, null, false);
        apply();
        assertEquals("(1 2 3 4)", opref.getText().toString());
    }
}
