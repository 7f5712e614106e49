package com.x0.strai.frep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.Manifest;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import billing.BillingStandIn;
import device.DeviceStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceStandIn.class)
public class ManagerTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private final InputStream stdin = System.in;

    @After
    public void locked() throws Exception {
        BillingStandIn.setPurchasedForTest(false);
        if (LauncherTest.strServ != null) {
            StrServ.mainLooper.quit();
            LauncherTest.strServ.join(10000);
            LauncherTest.strServ = null;
            System.setIn(stdin);
        }
    }

    /** The manager's own database (settings' default path). */
    private FingerDatabase db() {
        return FingerDatabase.getInstance(app, FingerDatabase.resolveStoragePath(app, StrSettings.defaultDatabasePath));
    }

    /** A saved item row; flags 2 shows it on the Front page, 0x102 on Back, 0 in Stock. */
    private long item(String name, int flags, int order) {
        FingerDatabase db = db();
        assertTrue(db.openWritable(500));
        long id = db.insertFinger(flags, order, 1, 1, 0, name, "com.example.Main", "com.example", "", -1, 0, 1500);
        db.clearBusy();
        return id;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ActivityController<ManageFingerActivity> open() {
        ActivityController<ManageFingerActivity> c = Robolectric.buildActivity(ManageFingerActivity.class).setup();
        idle();
        return c;
    }

    /** The labels the list of the current page shows. */
    private static ArrayList<String> shown(ManageFingerActivity a) {
        ListView list = visibleList(a);
        ArrayList<String> labels = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            labels.add(((FunctionInfo) list.getAdapter().getItem(i)).name);
        }
        return labels;
    }

    private static ListView visibleList(ManageFingerActivity a) {
        View page = a.getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + R.id.pager + ":" + a.tabhost.getCurrentTab()).getView();
        return (ListView) page.findViewById(R.id.list);
    }

    /** The row of the item labelled name on the current page, laid out as the list draws it. */
    private static FingerItemView row(ManageFingerActivity a, String name) {
        ListView list = visibleList(a);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((FunctionInfo) list.getAdapter().getItem(i)).name)) {
                return (FingerItemView) list.getAdapter().getView(i, null, list);
            }
        }
        throw new AssertionError(name + " not shown");
    }

    private static void page(ManageFingerActivity a, String tag) {
        a.tabhost.setCurrentTabByTag(tag);
        idle();
    }

    private ArrayList<String> saved() {
        FingerDatabase db = db();
        assertTrue(db.openWritable(500));
        ArrayList<String> names = new ArrayList<String>();
        Cursor c = db.queryAllFingers();
        for (int i = 0; i < c.getCount(); i++, c.moveToNext()) {
            names.add(db.readFinger(c).name);
        }
        c.close();
        db.clearBusy();
        return names;
    }

    @Test
    public void listsSavedItemsOnTheirPages() {
        item("front one", 2, 3);
        item("front two", 2, 2);
        item("back one", 0x102, 1);

        ManageFingerActivity a = open().get();

        assertEquals("[front one, front two]", shown(a).toString());
        page(a, "Back");
        assertEquals("[back one]", shown(a).toString());
        page(a, "Stock");
        assertEquals("[]", shown(a).toString());
    }

    @Test
    public void deletesTheTwoCheckedItems() {
        item("keep", 2, 3);
        item("drop a", 2, 2);
        item("drop b", 2, 1);
        ActivityController<ManageFingerActivity> c = open();
        ManageFingerActivity a = c.get();

        ((CheckBox) row(a, "drop a").findViewById(R.id.chk_finger)).performClick();
        ((CheckBox) row(a, "drop b").findViewById(R.id.chk_finger)).performClick();
        shadowOf(a).clickMenuItem(1);
        idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals("[keep]", shown(a).toString());
        c.pause();
        assertEquals("[keep]", saved().toString());
    }

    @Test
    public void movesACheckedItemToTheBackPage() {
        item("stays", 2, 2);
        long moved = item("moves", 2, 1);
        ActivityController<ManageFingerActivity> c = open();
        ManageFingerActivity a = c.get();

        ((CheckBox) row(a, "moves").findViewById(R.id.chk_finger)).performClick();
        a.findViewById(R.id.button_backselected).performClick();
        idle();

        assertEquals("[stays]", shown(a).toString());
        page(a, "Back");
        assertEquals("[moves]", shown(a).toString());
        c.pause();
        assertEquals(0x102, db().loadFinger(moved).flags);
    }

    @Test
    public void summaryEditsAreSaved() {
        long id = item("old label", 2, 1);
        Intent edit = new Intent(app, EditSummaryActivity.class).putExtra("editfinger", id);
        EditSummaryActivity s = Robolectric.buildActivity(EditSummaryActivity.class, edit).setup().get();

        ((EditText) s.findViewById(R.id.editText_label)).setText("new label");
        ((EditText) s.findViewById(R.id.editText_repeat)).setText("3");
        s.findViewById(R.id.toggleButton_scopeall).performClick();
        s.findViewById(R.id.button_apply).performClick();

        FunctionInfo f = db().loadFinger(id);
        assertEquals("new label", f.name);
        assertEquals(3, f.category);
        assertEquals(1, f.flags & 3);
        assertTrue(s.isFinishing());
    }

    /** A saved item with its recording: a 2 s swipe on device 1. */
    private long recorded(String name, int flags, int order) {
        long id = item(name, flags, order);
        EffectBuffer eb = EffectBuffer.allocate(6);
        int[][] ev = {{0, 3, 53, 100}, {0, 3, 54, 200}, {0, 0, 0, 0}, {2000, 3, 53, 300}, {0, 3, 54, 400}, {0, 0, 0, 0}};
        for (int i = 0; i < ev.length; i++) {
            eb.writeEvent(i, (short) 1, ev[i][0], (short) ev[i][1], (short) ev[i][2], ev[i][3]);
        }
        SequenceEvent rec = new SequenceEvent();
        rec.outline = new RecordTable.Record();
        rec.outline.recTime = 2000;
        rec.outline.buf = eb.getData();
        PlaybackList steps = new PlaybackList();
        steps.listId = id;
        steps.addElement(rec);
        assertTrue(db().openWritable(500));
        assertTrue(db().saveNodeList(steps));
        assertTrue(db().replaceSequence(id, steps) > 0);
        db().clearBusy();
        return id;
    }

    @Test
    public void previewShowsTheRecordedItem() {
        recorded("swipe", 2, 1);
        ManageFingerActivity a = open().get();

        row(a, "swipe").performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_preview));
        idle();

        Dialog preview = ShadowDialog.getLatestDialog();
        assertTrue(preview.isShowing());
        TrackAnimView view = (TrackAnimView) preview.findViewById(R.id.surfview).getParent();
        assertEquals("swipe", ((TextView) view.findViewById(R.id.title)).getText().toString());
        assertEquals(20, ((SeekBar) view.findViewById(R.id.seekBar)).getMax());
    }

    @Test
    public void lockedAppRefusesAnItemPastTheLimit() {
        for (int i = 0; i < ManageFingerActivity.LOCKED_FINGER_LIMIT; i++) {
            item("item " + i, 2, i);
        }
        ManageFingerActivity a = open().get();

        a.findViewById(R.id.button_addedit).performClick();
        idle();
        assertEquals(app.getString(R.string.toast_limitedinmanager), ShadowToast.getTextOfLatestToast());
        assertEquals(ManageFingerActivity.LOCKED_FINGER_LIMIT, saved().size());

        BillingStandIn.setPurchasedForTest(true);
        ShadowToast.reset();
        a.findViewById(R.id.button_addedit).performClick();
        idle();
        assertFalse(app.getString(R.string.toast_limitedinmanager).equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(ShadowDialog.getLatestDialog());
    }

    // export and import from the manager's menu

    /** Runs the main looper until cond holds (the manager exports and imports on worker threads). */
    private static void await(java.util.function.BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 500 && !cond.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        idle();
        assertTrue(cond.getAsBoolean());
    }

    /**
     * The input devices known to the app, as it learns them: the launcher, started with the helper
     * running, asks the helper for them; exports carry them.
     */
    private FingerActivity knownDevice() throws Exception {
        FingerActivity launcher = LauncherTest.launchWithHelper("k3y");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return launcher;
    }

    private CharSequence exportNotice() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(2);
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TITLE);
    }

    /** Menu Export with the file name and password given; returns the archive it names. */
    private File export(ManageFingerActivity a, String name, String password) throws InterruptedException {
        shadowOf(a).clickMenuItem(15);
        idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.editText_filename)).setText(name);
        if (password != null) {
            assertEquals(View.GONE, d.findViewById(R.id.editText_password).getVisibility());
            ((CheckBox) d.findViewById(R.id.checkBox_password)).setChecked(true);
            ((EditText) d.findViewById(R.id.editText_password)).setText(password);
        }
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        final String done = app.getString(R.string.s_not_exportfinished);
        final String failed = app.getString(R.string.s_not_exportfailed);
        await(() -> exportNotice() != null && (done.equals(exportNotice().toString()) || failed.equals(exportNotice().toString())));
        return new File(Environment.getExternalStorageDirectory(), name + ".frepdb");
    }

    /** Menu Import, the file browser's row of the archive, then the password given. */
    private DbImportView pickForImport(ManageFingerActivity a, File archive, String password) {
        shadowOf(a).clickMenuItem(14);
        idle();
        Dialog importDialog = ShadowDialog.getLatestDialog();
        DbImportView v = (DbImportView) importDialog.findViewById(R.id.button_apply).getParent().getParent();
        v.findViewById(R.id.button_browse).performClick();
        idle();
        ListView files = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            if (archive.equals(files.getAdapter().getItem(i))) {
                files.performItemClick(files.getAdapter().getView(i, null, files), i, i);
            }
        }
        idle();
        if (password != null) {
            ((EditText) v.findViewById(R.id.editText_password)).setText(password);
        }
        v.findViewById(R.id.button_apply).performClick();
        idle();
        return v;
    }

    @Test
    public void exportedItemsImportIntoAnEmptyManager() throws Exception {
        recorded("alpha", 2, 2);
        recorded("beta", 0x102, 1);
        FingerActivity launcher = knownDevice();
        Thread.sleep(510); // the launcher takes one click per half second
        launcher.findViewById(R.id.button_manage).performClick();
        ManageFingerActivity a = Robolectric.buildActivity(ManageFingerActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        idle();
        shadowOf(a).clickMenuItem(15);
        idle();
        assertEquals(app.getString(R.string.toast_exportunlockonly), ShadowToast.getTextOfLatestToast());

        BillingStandIn.setPurchasedForTest(true);
        File archive = export(a, "backup", null);
        assertEquals(app.getString(R.string.s_not_exportfinished), exportNotice().toString());
        assertTrue(archive.length() > 0);

        File empty = new File(app.getFilesDir(), "empty");
        app.getSharedPreferences("frepsettings", 0).edit().putString("path_database", empty.getPath()).commit();
        final ManageFingerActivity b = open().get();
        assertEquals("[]", shown(b).toString());
        DbImportView v = pickForImport(b, archive, null);
        assertTrue(((TextView) v.findViewById(R.id.tv_status)).getText().toString().startsWith("Items: 2\nExported by: Touch Recorder 1.0 (1)\n"));
        final String toggleAll = app.getString(R.string.s_dialog_toggleall);
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && toggleAll.equals(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final String finished = app.getString(R.string.toast_importfinish);
        await(() -> finished.equals(ShadowToast.getTextOfLatestToast()) && shown(b).size() > 0);

        assertEquals("[alpha]", shown(b).toString());
        page(b, "Back");
        assertEquals("[beta]", shown(b).toString());
    }

    @Test
    public void protectedArchiveAsksForItsPasswordAndRefusesAWrongOne() throws Exception {
        knownDevice();
        item("secret item", 2, 1);
        BillingStandIn.setPurchasedForTest(true);
        ManageFingerActivity a = open().get();
        File archive = export(a, "locked", "right");
        assertTrue(archive.length() > 0);

        DbImportView v = pickForImport(a, archive, "");
        assertTrue(v.isPasswordEnabled());
        assertEquals(app.getString(R.string.toast_failneedpassword), ShadowToast.getTextOfLatestToast());

        v.findViewById(R.id.button_cancel).performClick();
        pickForImport(a, archive, "wrong");
        final String refused = app.getString(R.string.toast_importfailedsign);
        await(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A plain archive is refused to the locked app, also after the status line's "Import anyway". */
    @Test
    public void lockedAppRefusesAPlainArchiveAfterImportAnyway() throws Exception {
        knownDevice();
        item("one", 2, 2);
        item("two", 2, 1);
        BillingStandIn.setPurchasedForTest(true);
        ManageFingerActivity a = open().get();
        File archive = export(a, "plain", null);
        BillingStandIn.setPurchasedForTest(false);

        DbImportView v = pickForImport(a, archive, null);
        TextView status = (TextView) v.findViewById(R.id.tv_status);
        assertEquals(app.getString(R.string.s_info_failplain), status.getText().toString());
        status.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(v.findViewById(R.id.button_apply).isEnabled());
        ShadowToast.reset();
        v.findViewById(R.id.button_apply).performClick();
        idle();
        assertEquals(app.getString(R.string.toast_failincompatible), ShadowToast.getTextOfLatestToast());
        assertEquals("[one, two]", saved().toString());
    }

    @Test
    public void emptyFileNameWritesNoArchive() throws Exception {
        knownDevice();
        item("one", 2, 1);
        BillingStandIn.setPurchasedForTest(true);
        ManageFingerActivity a = open().get();
        File other = new File(Environment.getExternalStorageDirectory(), "notes.txt");
        other.getParentFile().mkdirs();
        assertTrue(other.createNewFile());

        shadowOf(a).clickMenuItem(15);
        idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.editText_filename)).setText("");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog overwrite = (AlertDialog) ShadowDialog.getLatestDialog();
        overwrite.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final String failed = app.getString(R.string.s_not_exportfailed);
        await(() -> exportNotice() != null && failed.equals(exportNotice().toString()));

        assertEquals("[notes.txt]", java.util.Arrays.toString(Environment.getExternalStorageDirectory().list()));
    }

    /** The import browser's Back, after the one folder it could go back to was removed, is then disabled. */
    @Test
    public void backToARemovedFolderDisablesBack() {
        File a = new File(app.getFilesDir(), "gone"), b = new File(a, "sub");
        assertTrue(b.mkdirs());
        StrFileListView v = (StrFileListView) android.view.LayoutInflater.from(app).inflate(R.layout.filelist, null);
        assertTrue(v.openPath(a.getPath()));
        assertTrue(v.navigateTo(b));
        assertTrue(b.delete() && a.delete());
        v.findViewById(R.id.button_back).performClick();
        assertFalse(v.findViewById(R.id.button_back).isEnabled());
    }
}
