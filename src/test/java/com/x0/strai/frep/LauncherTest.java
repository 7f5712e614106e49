package com.x0.strai.frep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import device.DeviceStandIn;
import device.StrServHost;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** The launcher, with its calibration, theme, device info and app filter screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = DeviceStandIn.class) // a 720 x 1280 screen
public class LauncherTest {
    /** The launcher as Android starts it, once its start-up (the helper's install, on its own thread) is done. */
    static FingerActivity launch() throws InterruptedException {
        FingerActivity launcher = Robolectric.buildActivity(FingerActivity.class).setup().get();
        while (launcher.starting)
            Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
        return launcher;
    }

    private static final String KEY = "mykey";
    private final InputStream stdin = System.in;
    static Thread strServ;

    /**
     * A user's start: the launcher's first start installs the helper, which is then started as the
     * README starts it; its key is typed into Settings > System (opened from the launcher's button),
     * the overlay allowed in the system's settings, and back in the launcher, which finds the helper.
     */
    static FingerActivity launchWithHelper(String key) throws Exception {
        ActivityController<FingerActivity> c = Robolectric.buildActivity(FingerActivity.class).setup();
        FingerActivity a = c.get();
        while (a.starting)
            Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
        strServ = StrServHost.start(a, key);
        // the link to this run's port (a device's helper keeps one port)
        ServerLink.createInstance(a, ServerUtil.getStorageDir(a, a.prefs, "bin").getPath(), false, null);
        a.findViewById(R.id.button_option).performClick();
        c.pause();
        StrSettings settings = Robolectric.buildActivity(StrSettings.class, shadowOf(a).getNextStartedActivity()).setup().get();
        ((EditTextPreference) StrSettingsTest.open(settings, "screen_system").findPreference("inetkey")).setText(key);
        ShadowSettings.setCanDrawOverlays(true);
        c.resume();
        while (a.startRequested)
            Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** Android's part: the service the launcher started last is created, started and listed as running. */
    static FingerService runStartedService(Activity a) {
        Intent started = shadowOf(a).getNextStartedService();
        assertEquals(FingerService.class.getName(), started.getComponent().getClassName());
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = started.getComponent();
        shadowOf((ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(info));
        return Robolectric.buildService(FingerService.class, started).create().startCommand(0, 1).get();
    }

    /**
     * With the helper running, the launcher says so and shows its row; having asked for the replay
     * service on its return, it asks again from Start service while the service is not up, and the
     * service goes foreground: the title says running.
     */
    @Test(timeout = 60000)
    public void helperFoundAndServiceStarted() throws Exception {
        FingerActivity a = launchWithHelper(KEY);
        assertEquals(a.getString(R.string.s_tips), text(a, R.id.text_status));
        assertEquals(View.VISIBLE, a.findViewById(R.id.tr_mainrow).getVisibility());
        assertEquals(FingerService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
        Thread.sleep(510); // the launcher takes one click per half second
        a.findViewById(R.id.button_serv).performClick();
        while (a.startRequested)
            Thread.sleep(20);
        FingerService service = runStartedService(a);
        assertTrue(shadowOf(service).getLastForegroundNotification() != null);
        assertTrue(a.getTitle().toString().endsWith(a.getString(R.string.s_servicerunning)));
    }

    /** Force stop (options menu) stops the helper; the launcher then says it is not running. */
    @Test(timeout = 60000)
    public void forceStopStopsTheHelper() throws Exception {
        FingerActivity a = launchWithHelper(KEY);
        shadowOf(a).clickMenuItem(4);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.toast_forcestop), ShadowToast.getTextOfLatestToast());
        strServ.join(10000);
        assertFalse(strServ.isAlive());
        assertEquals(a.getString(R.string.s_status), text(a, R.id.text_status));
        assertTrue(text(a, R.id.text_statement).startsWith("\n" + a.getString(R.string.s_msg_startsetup)));
        assertEquals(View.GONE, a.findViewById(R.id.tr_mainrow).getVisibility());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The first start installs the bundled helper, which is not running: the status says so and how
     * to start it; the next start finds it installed.
     */
    @Test
    public void launcherStartsAndShowsItsStatus() throws Exception {
        FingerActivity a = launch();
        assertEquals(a.getString(R.string.s_status), text(a, R.id.text_status));
        assertTrue(text(a, R.id.text_statement).startsWith("\n" + a.getString(R.string.s_msg_servupdated)));
        assertTrue(a.getTitle().toString().endsWith(a.getString(R.string.s_servicenotrunning)));
        File installed = new File(a.getExternalFilesDir(null), "strserv");
        assertEquals(NativeLibUtil.getLibChecksum(null, 0), AndroidUtils.md5HexOfFile(installed));

        a = launch();
        assertTrue(text(a, R.id.text_statement).startsWith("\n" + a.getString(R.string.s_msg_startsetup)));
    }

    /** In the legacy link mode the launcher makes the helper's two FIFOs with its JNI library libfrep. */
    @Test
    public void legacyModeMakesTheFifosThroughLibfrep() throws Exception {
        Context context = Robolectric.buildActivity(Activity.class).get().getApplicationContext();
        context.getSharedPreferences("frepsettings", 0).edit().putInt("conmode", 2).putBoolean("systempath", false).commit();
        File bin = launch().getDir("bin", 0);
        for (String fifo : new String[]{"input", "output"}) {
            File f = new File(bin, fifo);
            assertTrue(f.exists() && !f.isFile() && !f.isDirectory());
        }
    }

    /**
     * With the helper running, its buttons open the settings, the manager, the device info and the
     * app filter (the apps the saved items are bound to).
     */
    @Test(timeout = 60000)
    public void eachEntryOpensItsScreen() throws Exception {
        FingerActivity a = launchWithHelper(KEY);
        FingerDatabase db = FingerDatabase.getInstance(a, FingerDatabase.resolveStoragePath(a, "$SDDEFAULT"));
        assertTrue(db.openWritable(500));
        db.insertFinger(1, 0, 1, 1, 0, "tap", "com.example.Main", "com.example", "", -1, 0, 0);
        db.insertFinger(1, 0, 1, 1, 0, "swipe", "com.example.Main", "com.example", "", -1, 0, 0);
        db.clearBusy();

        int[] buttons = {R.id.button_option, R.id.button_manage, R.id.button_device, R.id.button_appfilter};
        Class<?>[] screens = {StrSettings.class, ManageFingerActivity.class, ManageDevice.class, ManageAppFilter.class};
        Intent[] started = new Intent[buttons.length];
        for (int i = 0; i < buttons.length; i++) {
            Thread.sleep(510); // the launcher takes one click per half second
            assertTrue(a.findViewById(buttons[i]).isShown());
            a.findViewById(buttons[i]).performClick();
            started[i] = shadowOf(a).getNextStartedActivity();
            assertEquals(screens[i].getName(), started[i].getComponent().getClassName());
        }
        ManageDevice device = Robolectric.buildActivity(ManageDevice.class, started[2]).setup().get();
        assertEquals(device.getString(R.string.s_device_cpuarch, android.os.Build.SUPPORTED_ABIS[0]), text(device, R.id.text_cpuarch));
        ManageAppFilter filter = Robolectric.buildActivity(ManageAppFilter.class, started[3]).setup().get();
        ListView list = (ListView) ((android.view.ViewGroup) filter.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, list.getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("com.example (2)", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
    }

    /** The skin button's picker: the theme and hue chosen are saved, and the next start wears them. */
    @Test
    public void themeAndHueAreSavedAndAppliedOnRestart() throws Exception {
        FingerActivity a = launch();
        a.findViewById(R.id.button_unlock).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.findViewById(R.id.button_right).performClick(); // theme 1
        ((SeekBar) d.findViewById(R.id.seekBar)).setProgress(14); // hue 30
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(d.isShowing());

        a = launch();
        TypedValue tv = new TypedValue();
        a.getTheme().resolveAttribute(R.attr.background_mainrec, tv, true);
        assertEquals(R.drawable.sel_flatblack_round, tv.resourceId);
        assertEquals(R.drawable.sel_flatblack_round, shadowOf(a.findViewById(R.id.button_unlock).getBackground()).getCreatedFromResId());
        a.findViewById(R.id.button_unlock).performClick();
        d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.s_theme_greyblack), ((TextView) d.findViewById(R.id.textView_title)).getText().toString());
        assertEquals(a.getString(R.string.s_dialog_colorhue, 30), ((TextView) d.findViewById(R.id.textView_color)).getText().toString());
    }

    /** The options menu holds the calibration entry; with the helper not running it says so instead. */
    @Test
    public void menuCalibrationNeedsTheRunningHelper() throws Exception {
        FingerActivity a = launch();
        assertEquals(a.getString(R.string.s_menu_calibration), shadowOf(a).getOptionsMenu().findItem(8).getTitle().toString());
        shadowOf(a).clickMenuItem(8);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.toast_failserver), ShadowToast.getTextOfLatestToast());
    }

    @After
    public void stopHelper() throws Exception {
        if (strServ != null) {
            StrServ.mainLooper.quit();
            strServ.join(10000);
            strServ = null;
            System.setIn(stdin);
        }
    }

    /** Runs the main looper until the status shows the text (the calibration's steps move on a worker thread). */
    private static void await(TextView status, int text) throws InterruptedException {
        for (int i = 0; i < 1000 && !status.getText().toString().equals(status.getContext().getString(text)); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(status.getContext().getString(text), status.getText().toString());
    }

    /** A finger on the screen from the middle of one view to the middle of another, ms long, as the device's touchscreen takes it. */
    private static void touch(View window, View from, View to, long ms) {
        int[] p = new int[2], q = new int[2];
        from.getLocationOnScreen(p);
        to.getLocationOnScreen(q);
        float x1 = p[0] + from.getWidth() / 2f, y1 = p[1] + from.getHeight() / 2f;
        float x2 = q[0] + to.getWidth() / 2f, y2 = q[1] + to.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        DeviceStandIn.touch(window, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        DeviceStandIn.touch(window, MotionEvent.obtain(t, t + ms / 2, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
        DeviceStandIn.touch(window, MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, x2, y2, 0));
        SystemClock.sleep(ms);
    }

    /**
     * Calibration from the options menu with the helper running: a tap, a swipe, a long tap, a drag
     * and a double tap made on the screen over CalibrationView, as the device's touchscreen took them;
     * then the test replay, and saved.
     */
    static void calibrate(FingerActivity a) throws Exception {
        shadowOf(a).clickMenuItem(8);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        View window = d.getWindow().getDecorView(), center = d.findViewById(R.id.button_center);
        View from = d.findViewById(R.id.button_swipe1), to = d.findViewById(R.id.button_swipe2);
        TextView status = d.findViewById(R.id.text_status);
        d.findViewById(R.id.button_start).performClick();
        await(status, R.string.s_dialog_calibrationtapmsg1);
        touch(window, center, center, 100);
        await(status, R.string.s_dialog_calibrationswipemsg2);
        touch(window, from, to, 300);
        await(status, R.string.s_dialog_calibrationlongtapmsg3);
        touch(window, center, center, 1200);
        await(status, R.string.s_dialog_calibrationdragmsg4);
        touch(window, from, to, 400);
        await(status, R.string.s_dialog_calibrationdoubletapmsg5);
        touch(window, center, center, 80);
        touch(window, center, center, 80);
        await(status, R.string.s_dialog_calibrationtestmsg);
        d.findViewById(R.id.button_start).performClick(); // the test replay
        await(status, R.string.s_dialog_calibrationfinishmsg);
        d.findViewById(R.id.button_start).performClick(); // save
        assertFalse(d.isShowing());
    }

    /**
     * The calibration (calibrate) fits the touchscreen's reach past the display (the stand-in's: 30
     * device units left and right, 40 on top); its test replay reaches the device, its first tap at the
     * screen's centre; saved, it loads back on the next start, whose device info lists the touchscreen
     * the launcher learned from the helper.
     */
    @Test(timeout = 120000)
    public void calibrationFromTheMenuIsSavedAndLoadsBack() throws Exception {
        FingerActivity a = launchWithHelper(KEY);
        calibrate(a);
        assertEquals(24, DeviceStandIn.injected.size());
        MotionEvent down = (MotionEvent) DeviceStandIn.injected.get(0);
        assertEquals(MotionEvent.ACTION_DOWN, down.getAction());
        assertEquals(360f, down.getX(), 1f);
        assertEquals(640f, down.getY(), 1f);

        a = launch();
        a.findViewById(R.id.button_device).performClick();
        ManageDevice device = Robolectric.buildActivity(ManageDevice.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertTrue(text(device, R.id.text_status).contains(" Calibrated(30,40-30,0)"));
        ListView list = device.findViewById(android.R.id.list);
        assertEquals(1, list.getCount());
        assertEquals("stand-in touchscreen", ((DeviceDb.DeviceEntry) list.getItemAtPosition(0)).name);
    }
}
