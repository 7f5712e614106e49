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
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import device.DeviceStandIn;
import device.StrServHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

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

/** The launcher (jobs J1, J4, J15, J20). */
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
     * With the helper running, its buttons open the settings, the manager, the device info (with the
     * calibration saved) and the app filter (the apps the saved items are bound to).
     */
    @Test(timeout = 60000)
    public void eachEntryOpensItsScreen() throws Exception {
        FingerActivity a = launchWithHelper(KEY);
        a.getSharedPreferences("frepcalib", 0).edit().putBoolean("saved", true).putString("extra", "30 40 30 0").commit();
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
        assertTrue(text(device, R.id.text_status).contains(" Calibrated(30,40-30,0)"));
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

    private ServerSocket helper;
    /** What the helper was sent, and its answers to them in turn. */
    private final BlockingQueue<byte[]> sent = new LinkedBlockingQueue<>(), answers = new LinkedBlockingQueue<>();

    @After
    public void stopHelper() throws Exception {
        if (helper != null)
            helper.close();
        if (strServ != null) {
            StrServ.mainLooper.quit();
            strServ.join(10000);
            strServ = null;
            System.setIn(stdin);
        }
    }

    /**
     * Plays the helper's side of the link on loopback: each request (read to its end) is queued in
     * sent, and the next of answers is the reply.
     */
    private void startHelper() throws Exception {
        helper = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
        System.setProperty("strserv.host", helper.getInetAddress().getHostAddress());
        System.setProperty("strserv.port", String.valueOf(helper.getLocalPort()));
        Context context = Robolectric.buildActivity(Activity.class).get().getApplicationContext();
        ServerLink.createInstance(context, context.getDir("bin", 0).getPath(), false, null);
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    try (Socket s = helper.accept()) {
                        InputStream in = s.getInputStream();
                        ByteArrayOutputStream request = new ByteArrayOutputStream();
                        for (int b; (b = in.read()) >= 0; )
                            request.write(b);
                        sent.put(request.toByteArray());
                        s.getOutputStream().write(answers.take());
                    }
                }
            } catch (Exception e) {
                // closed
            }
        });
        t.setDaemon(true);
        t.start();
    }

    private static byte[] header(char type) {
        byte[] b = new byte[17];
        b[0] = (byte) type;
        return b;
    }

    /** A gesture the helper recorded on touchscreen 1: down at the first device point, up at the second. */
    private static byte[] recorded(int x1, int y1, int x2, int y2) {
        EffectBuffer eb = EffectBuffer.allocate(10);
        int[][] ev = {{3, 57, 7}, {3, 53, x1}, {3, 54, y1}, {0, 0, 0}, {3, 53, x2}, {3, 54, y2}, {0, 0, 0},
                {3, 57, -1}, {0, 0, 0}, {0, 0, 0}};
        for (int i = 0; i < ev.length; i++)
            eb.writeEvent(i, (short) 1, 0, (short) ev[i][0], (short) ev[i][1], ev[i][2]);
        return eb.getData();
    }

    /** The finger on the view's button, as the user makes the gesture the helper records. */
    private static void touch(CalibrationView view, View on, int x1, int y1, int x2, int y2, long ms) {
        long t = SystemClock.uptimeMillis();
        view.onTouch(on, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        view.onTouch(on, MotionEvent.obtain(t, t + ms / 2, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
        view.onTouch(on, MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    private static CalibrationView calibrationView(Activity a, SharedPreferences calib) {
        CalibrationView view = (CalibrationView) a.getLayoutInflater().inflate(R.layout.calibration, null);
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 720, 1280);
        SparseArray<Point> devices = new SparseArray<>();
        devices.put(1, new Point(1080, 1920)); // the touchscreen's range, as the helper reported it
        view.setParams(devices);
        view.setCalibrationPrefs(calib);
        return view;
    }

    private byte[] nextSent() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            byte[] request = sent.poll(100, TimeUnit.MILLISECONDS);
            if (request != null)
                return request;
        }
        throw new AssertionError("nothing sent to the helper");
    }

    /**
     * A tap and a swipe recorded on a touchscreen whose range overshoots the screen (30 device
     * units left and right, 40 on top) give those margins; saved, they come back in the next
     * dialog, whose test tap at the screen's centre lands on the matching device point.
     */
    @Test(timeout = 60000)
    public void calibrationSavedFromTheViewLoadsBack() throws Exception {
        startHelper();
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferences calib = a.getSharedPreferences("frepcalib", Context.MODE_PRIVATE);
        CalibrationView view = calibrationView(a, calib);
        view.setControlVisible(false, new Rect());
        view.onClick(view.findViewById(R.id.button_start));

        assertEquals("G", new String(nextSent()));
        touch(view, view.findViewById(R.id.button_center), 360, 640, 360, 640, 100);
        answers.put(recorded(540, 980, 540, 980));
        assertEquals("G", new String(nextSent()));
        touch(view, view.findViewById(R.id.button_swipe1), 72, 128, 648, 1152, 300);
        answers.put(recorded(132, 228, 948, 1732));
        assertEquals("G", new String(nextSent()));
        answers.put(header('x')); // the user leaves before the long tap
        assertTrue(view.saveCalibration());
        assertTrue(Calibration.isCalibrated(calib));
        assertEquals(new Rect(30, 40, 30, 0), Calibration.getRect(calib));

        CalibrationView again = calibrationView(a, calib);
        again.onClick(again.findViewById(R.id.button_control)); // the test replay
        EffectBuffer tap = new EffectBuffer(nextSent());
        answers.put(header('*'));
        again.onClick(again.findViewById(R.id.button_cancel));
        ArrayList<EffectBuffer.InputEvent2> events = new ArrayList<>();
        tap.readEvents(events);
        assertEquals(540, events.get(2).value);
        assertEquals(980, events.get(3).value);
        Button start = again.findViewById(R.id.button_start);
        while (start.getVisibility() != View.VISIBLE) // the replay stops at the step that offers saving
            nextSentOrIdle();
        assertEquals(a.getString(R.string.s_taptosave), start.getText().toString());
    }

    private void nextSentOrIdle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        if (sent.poll(50, TimeUnit.MILLISECONDS) != null)
            answers.put(header('*'));
    }
}
