package com.x0.strai.frep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Home-screen shortcuts and the Tasker/Locale plug-in screen, and a shortcut's trigger. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutActivityTest {
    private static final String BLURB = "com.twofortyfouram.locale.intent.extra.BLURB";
    private static final String BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();
    private long item;

    @Before
    public void items() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences("frepsettings", Context.MODE_PRIVATE);
        prefs.edit().putString("path_database", tmp.newFolder().getPath()).commit();
        FingerDatabase db = FingerDatabase.getInstance(app, FingerDatabase.resolveStoragePath(app, prefs.getString("path_database", null)));
        assertTrue(db.openWritable(500));
        item = db.insertFinger(1, 1, 0, 0, 0, "swipe", "", "", "", -1, 0, 0);
        db.clearBusy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ActivityController<? extends ShortcutActivity> open(Class<? extends ShortcutActivity> type, Intent intent) {
        ActivityController<? extends ShortcutActivity> c = Robolectric.buildActivity(type, intent).setup();
        idle();
        return c;
    }

    /** Taps the list's row at position as the user does: an item's row takes the click, the others go to the list. */
    private static void tapRow(ShortcutActivity a, int position) {
        ListView list = a.findViewById(android.R.id.list);
        View row = list.getAdapter().getView(position, null, list);
        if (!row.performClick())
            list.performItemClick(row, position, list.getAdapter().getItemId(position));
    }

    /** The shortcut made for an item starts TriggerActivity, which hands the item to the running service. */
    @Test(timeout = 60000)
    public void shortcutTriggersTheItemInTheService() throws Exception {
        Robolectric.buildService(FingerService.class, new Intent(app, FingerService.class)).create().startCommand(0, 1);
        idle();
        OverlayLayoutExtend panel = null;
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews())
            if (v instanceof OverlayLayoutExtend)
                panel = (OverlayLayoutExtend) v;
        assertTrue(panel.isShownState());
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, FingerService.class.getName());
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(info));

        ShortcutActivity a = open(ShortcutActivity.class, new Intent(Intent.ACTION_CREATE_SHORTCUT)).get();
        ((CheckBox) a.findViewById(R.id.checkbox_label)).setChecked(true);
        ((CheckBox) a.findViewById(R.id.checkbox)).setChecked(true);
        tapRow(a, 1); // the manager's entry comes first
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        assertEquals("swipe", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(TriggerActivity.class.getName(), shortcut.getComponent().getClassName());

        // the home screen starts it; the service shows the item's name (0x04) and hides its panel after play (0x02)
        Robolectric.buildActivity(TriggerActivity.class, shortcut).setup();
        idle();
        assertEquals("swipe", ShadowToast.getTextOfLatestToast());
        while (!panel.isHidden()) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // the options are kept for the next shortcut
        assertTrue(app.getSharedPreferences("frepmanager", Context.MODE_PRIVATE).getBoolean("scacthide", false));
    }

    /** Locale's edit action returns the plug-in bundle with the item, its options and the caller's variable, and a blurb. */
    @Test
    public void pluginEditReturnsTheItemsBundleAndBlurb() {
        Intent edit = new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING");
        ShortcutActivity a = open(TaskerEditActivity.class, edit).get();
        ((CheckBox) a.findViewById(R.id.checkbox)).setChecked(true);
        a.findViewById(R.id.checkbox_variable).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.editText)).setText("first line\nsecond");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(d.isShowing());
        assertTrue(((CheckBox) a.findViewById(R.id.checkbox_variable)).isChecked());
        tapRow(a, 2); // manager, then the notification entry, then the items

        Intent result = shadowOf(a).getResultIntent();
        Bundle b = result.getBundleExtra(BUNDLE);
        assertEquals(item, b.getLong("fingerid"));
        assertEquals("swipe", b.getString("fingername"));
        assertEquals(0x02, b.getInt("triggertflag"));
        assertEquals("first line\nsecond", b.getString("fingervar"));
        assertEquals("swipe " + a.getString(R.string.s_shorthidepanelafterplay) + " [first line..]", result.getStringExtra(BLURB));

        // reopened on that bundle, the screen shows its options again
        ShortcutActivity again = open(TaskerEditActivity.class, new Intent(edit).putExtra(BUNDLE, b)).get();
        assertTrue(((CheckBox) again.findViewById(R.id.checkbox)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.checkbox_variable)).isChecked());
    }

    /** Tasker's event edit lists the any-item entry first (no manager, no hide option) and wraps the blurb in "when it finishes". */
    @Test
    public void taskerEventEntries() {
        ShortcutActivity a = open(TaskerEditActivity.class, new Intent("net.dinglisch.android.tasker.ACTION_EDIT_EVENT")).get();
        assertEquals(View.GONE, a.findViewById(R.id.checkbox).getVisibility());
        ListView list = a.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        tapRow(a, 0);
        Intent result = shadowOf(a).getResultIntent();
        assertEquals(-64L, result.getBundleExtra(BUNDLE).getLong("fingerid"));
        assertEquals(a.getString(R.string.arg_onfinish, a.getString(R.string.s_anyitem)), result.getStringExtra(BLURB));

        a = open(TaskerEditActivity.class, new Intent("net.dinglisch.android.tasker.ACTION_EDIT_EVENT")).get();
        tapRow(a, 1);
        assertEquals(a.getString(R.string.arg_onfinish, "swipe"), shadowOf(a).getResultIntent().getStringExtra(BLURB));
    }

    /** Backing out of the picker returns no result. */
    @Test
    public void cancelReturnsNoResult() {
        ShortcutActivity a = open(ShortcutActivity.class, new Intent(Intent.ACTION_CREATE_SHORTCUT)).get();
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertNull(shadowOf(a).getResultIntent());
    }
}
