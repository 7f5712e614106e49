package com.x0.strai.frep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import android.widget.EditText;
import android.widget.ListView;

import device.DeviceStandIn;
import device.ScreenStandIn;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The replay service as the app starts it: foreground, its panel, triggers played through the helper, the foreground app. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceStandIn.class)
public class FingerServiceTest {
    private static final String KEY = "t0uchk3y";
    private static final String BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";

    private final Context app = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;
    private FingerDatabase db;
    private long anywhere, game;
    private final LauncherTest launcher = new LauncherTest();
    private ServiceController<FingerService> service;

    /** One finger down at device point (x, y), lifted 40 ms later: a recorded step. */
    private static SequenceEvent touch(int x, int y) {
        EffectBuffer tap = EffectBuffer.allocate(7);
        tap.writeEvent(0, (short) 1, 0, (short) 3, (short) 47, 0);
        tap.writeEvent(1, (short) 1, 0, (short) 3, (short) 57, 5);
        tap.writeEvent(2, (short) 1, 0, (short) 3, (short) 53, x);
        tap.writeEvent(3, (short) 1, 0, (short) 3, (short) 54, y);
        tap.writeEvent(4, (short) 1, 0, (short) 0, (short) 0, 0);
        tap.writeEvent(5, (short) 1, 40, (short) 3, (short) 57, -1);
        tap.writeEvent(6, (short) 1, 0, (short) 0, (short) 0, 0);
        SequenceEvent touch = new SequenceEvent();
        touch.outline = new RecordTable.Record();
        touch.outline.buf = tap.getData();
        return touch;
    }

    /** An item with these steps (one recorded touch by default); flags 1 shows it for every app, 3 for the app pkg. */
    private long saveItem(int order, int flags, String name, String pkg, PlaybackList steps) {
        assertTrue(db.openWritable(500));
        long id = db.insertFinger(flags, order, 0, 0, 0, name, "", pkg, "", -1, 0, 0);
        if (steps == null) {
            steps = new PlaybackList();
            steps.addElement(touch(540, 960));
        }
        steps.listId = id;
        assertTrue(db.saveNodeList(steps));
        assertEquals(steps.size(), db.replaceSequence(id, steps));
        db.clearBusy();
        return id;
    }

    @Before
    public void items() throws Exception {
        prefs = app.getSharedPreferences("frepsettings", Context.MODE_PRIVATE);
        db = FingerDatabase.getInstance(app, FingerDatabase.resolveStoragePath(app, "$SDDEFAULT"));
        anywhere = saveItem(1, 1, "anywhere", "", null);
        game = saveItem(2, 3, "game", "com.example.game", null);
    }

    @After
    public void stopHelper() throws Exception {
        if (service != null)
            service.destroy(); // its receivers stay on the one local bus otherwise
        launcher.stopHelper();
    }

    /** The helper reached as a user reaches it (LauncherTest.launchWithHelper): the launcher has learned its device table. */
    private void startHelper() throws Exception {
        LauncherTest.launchWithHelper(KEY);
    }

    /** The item sent to the running service as TriggerActivity sends it; returns once it has played (its last step is kept). */
    private void play(long id) throws Exception {
        start();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("triggerfid").putExtra("fingerid", id));
        shadowOf(Looper.getMainLooper()).idle();
        while (!app.getSharedPreferences("freplaststeps", Context.MODE_PRIVATE).contains("fid" + id)) {
            grantCapture();
            Thread.sleep(20);
        }
    }

    /** The user's grant when RequestActivity asks for the screen capture (as RequestActivityTest grants it). */
    private void grantCapture() throws InterruptedException {
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (request == null || !RequestActivity.class.getName().equals(request.getComponent().getClassName()))
            return;
        // the player waits for the answer, which comes back through the main looper
        for (Thread t : Thread.getAllStackTraces().keySet())
            while ("play".equals(t.getName()) && t.getState() != Thread.State.WAITING)
                Thread.sleep(10);
        RequestActivity a = Robolectric.buildActivity(RequestActivity.class, request).setup().get();
        ShadowActivity.IntentForResult capture = shadowOf(a).getNextStartedActivityForResult();
        Bundle token = new Bundle();
        token.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Binder());
        shadowOf(a).receiveResult(capture.intent, Activity.RESULT_OK, new Intent().putExtras(token));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Started with its intent as FingerActivity starts it (created once, as Android does); the main looper then runs the startup. */
    private ServiceController<FingerService> start() {
        if (service == null)
            service = Robolectric.buildService(FingerService.class, new Intent(app, FingerService.class)).create();
        service.startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    private static <T extends View> T window(Class<T> type) {
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(RuntimeEnvironment.getApplication()
                .getSystemService(Context.WINDOW_SERVICE))).getViews())
            if (type.isInstance(v))
                return type.cast(v);
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    /** Foreground with its notification, which opens the launcher; the panel shows the item for every app until stopped. */
    @Test
    public void startsInTheForegroundWithItsPanel() {
        ServiceController<FingerService> c = start();
        Notification n = shadowOf(c.get()).getLastForegroundNotification();
        assertEquals(app.getText(R.string.s_not_running), n.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertEquals("com.x0.strai.frep.FingerActivity",
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("anywhere", window(OverlayLayoutExtend.class).chgButton.getText().toString());
        assertTrue(prefs.contains("lastbootup"));
        c.destroy();
        service = null;
        assertEquals(0, ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews().size());
        assertTrue(prefs.contains("laststopped"));
    }

    /** A show or hide of the item list still to come when the service let it go (at its stop) does nothing. */
    @Test
    public void itemListLetGoAtStopStaysGone() {
        OverlayOshinagaki list = (OverlayOshinagaki) android.view.LayoutInflater.from(app).inflate(R.layout.oshinagaki, null);
        list.attachToWindow(View.VISIBLE);
        list.detach();
        android.os.Handler h = new android.os.Handler(Looper.getMainLooper());
        shadowOf(Looper.getMainLooper()).idle(); // the removal completes
        list.scheduleState(h, 1);
        shadowOf(Looper.getMainLooper()).idle();
        list.scheduleState(h, View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews().size());
    }

    /** The accessibility service's package change reaches the service; the panel and its list follow the app. */
    @Test
    public void foregroundAppChoosesThePanelsItems() {
        start();
        FingerAccService acc = Robolectric.setupService(FingerAccService.class);
        acc.onServiceConnected();
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setPackageName("com.example.game");
        AccessibilityWindowInfo w = AccessibilityWindowInfo.obtain();
        shadowOf(w).setType(AccessibilityWindowInfo.TYPE_APPLICATION);
        shadowOf(w).setRoot(root);
        shadowOf(w).setFocused(true);
        shadowOf(acc).setWindows(Arrays.asList(w));
        acc.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOWS_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();

        OverlayLayoutExtend panel = window(OverlayLayoutExtend.class);
        assertEquals("game", panel.chgButton.getText().toString());
        assertEquals(2, window(OverlayOshinagaki.class).getChildCount());
        // a tap on the chg button selects the next item
        long t = SystemClock.uptimeMillis();
        panel.chgButton.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        panel.chgButton.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("anywhere", panel.chgButton.getText().toString());
    }

    /** In the usage-access mode chosen in the settings, the service finds the app last moved to the foreground. */
    @Test
    public void usageAccessModeFindsTheForegroundApp() {
        StrSettings settings = Robolectric.buildActivity(StrSettings.class).setup().get();
        ((ListPreference) StrSettingsTest.open(settings, "screen_system").findPreference("applistmode")).setValue("4");
        ((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addEvent(
                ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage("com.example.game").setClass("com.example.game.Main")
                        .setTimeStamp(System.currentTimeMillis() - 1000).setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());
        assertEquals(new ComponentName("com.example.game", "com.example.game.Main"), start().get().currentIntent.getComponent());
    }

    /** A shortcut's trigger goes through TriggerActivity to the service, whose item plays on the helper. */
    @Test(timeout = 60000)
    public void triggeredItemPlaysThroughTheHelper() throws Exception {
        startHelper();
        start();
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, FingerService.class.getName());
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(info));
        Robolectric.buildActivity(TriggerActivity.class, new Intent(app, TriggerActivity.class)
                .putExtra("fingerid", anywhere).putExtra("fingername", "anywhere")).setup();
        shadowOf(Looper.getMainLooper()).idle();

        while (DeviceStandIn.injected.size() < 2)
            Thread.sleep(50);
        MotionEvent down = (MotionEvent) DeviceStandIn.injected.get(0);
        MotionEvent up = (MotionEvent) DeviceStandIn.injected.get(1);
        assertEquals(MotionEvent.ACTION_DOWN, down.getAction());
        assertEquals(MotionEvent.ACTION_UP, up.getAction());
        assertEquals(360f, down.getX(), 0.01f);
        assertEquals(640f, down.getY(), 0.01f);
    }

    /**
     * The receivers the manifest declares for the host's broadcasts, registered as Android holds them: Robolectric
     * reads a binary manifest's receivers only into the package manager.
     */
    private void registerPluginReceivers() throws Exception {
        for (String action : new String[] {"com.twofortyfouram.locale.intent.action.FIRE_SETTING",
                "com.twofortyfouram.locale.intent.action.QUERY_CONDITION"})
            for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(new Intent(action), 0))
                app.registerReceiver((BroadcastReceiver) Class.forName(r.activityInfo.name).newInstance(),
                        new IntentFilter(action), Context.RECEIVER_EXPORTED);
    }

    /** The bundle the plug-in's edit screen (action) returns for item id, with text as the caller's variable. */
    private Bundle pluginBundle(String action, long id, String text) {
        ShortcutActivity a = Robolectric.buildActivity(TaskerEditActivity.class, new Intent(action)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        if (text != null) {
            a.findViewById(R.id.checkbox_variable).performClick();
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) d.findViewById(R.id.editText)).setText(text);
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        ListView list = a.findViewById(android.R.id.list);
        for (int p = 0; p < list.getAdapter().getCount(); p++) {
            FunctionInfo f = (FunctionInfo) list.getAdapter().getItem(p);
            View row = list.getAdapter().getView(p, null, list);
            if (f != null && f.id == id && !row.performClick())
                list.performItemClick(row, p, list.getAdapter().getItemId(p));
        }
        return shadowOf(a).getResultIntent().getBundleExtra(BUNDLE);
    }

    /** The host fires the setting made on the plug-in's screen: its item plays on the helper, its text as @tofrep. */
    @Test(timeout = 60000)
    public void firedPluginSettingPlaysItsItemWithItsText() throws Exception {
        startHelper();
        PlaybackList steps = new PlaybackList();
        steps.addElement(section(16, 0, "and:@tofrep == \"go\"", 3)); // failure: to step 3, past the touch
        steps.addElement(touch(540, 960));
        steps.addElement(section(0, 0, "", 0));
        for (int i = 0; i < steps.size(); i++)
            steps.elementAt(i).number = i;
        long id = saveItem(3, 1, "caller", "", steps);
        registerPluginReceivers();
        Bundle b = pluginBundle("com.twofortyfouram.locale.intent.action.EDIT_SETTING", id, "go");
        start();
        app.sendBroadcast(new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING")
                .setPackage(app.getPackageName()).putExtra(BUNDLE, b));
        shadowOf(Looper.getMainLooper()).idle();
        while (!app.getSharedPreferences("freplaststeps", Context.MODE_PRIVATE).contains("fid" + id))
            Thread.sleep(20);
        assertEquals(2, DeviceStandIn.injected.size());
    }

    /** The host's query of the plug-in's event with bundle b: its result code. */
    private int query(Bundle b) {
        final int[] code = {0};
        app.sendOrderedBroadcast(new Intent("com.twofortyfouram.locale.intent.action.QUERY_CONDITION")
                .setPackage(app.getPackageName()).putExtra(BUNDLE, b), null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                code[0] = getResultCode();
            }
        }, null, 0, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        return code[0];
    }

    /** An item played to its end asks the host to query the event: satisfied for that item and for any, not for another. */
    @Test(timeout = 60000)
    public void finishedItemRaisesThePluginEvent() throws Exception {
        startHelper();
        registerPluginReceivers();
        String edit = "net.dinglisch.android.tasker.ACTION_EDIT_EVENT";
        Bundle played = pluginBundle(edit, anywhere, null), other = pluginBundle(edit, game, null);
        play(anywhere);
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent request = sent.get(sent.size() - 1);
        assertEquals("com.twofortyfouram.locale.intent.action.REQUEST_QUERY", request.getAction());
        assertEquals(TaskerEditActivity.class.getName(),
                request.getStringExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY"));
        assertEquals(16, query(played));
        assertEquals(16, query(pluginBundle(edit, -64, null)));
        assertEquals(17, query(other));
    }

    /** An item repeated twice (loop marks around its recording, as ItemList.buildLoop makes them) plays its touch twice. */
    @Test(timeout = 60000)
    public void repeatedRecordingPlaysTwice() throws Exception {
        startHelper();
        PlaybackList recording = new PlaybackList();
        recording.addElement(touch(540, 960));
        FunctionInfo func = new FunctionInfo();
        func.name = "twice";
        func.category = 2;
        ItemList list = new ItemList();
        assertEquals(3, list.buildLoop(recording, func, 0, app.getResources()));
        long id = saveItem(3, 1, "twice", "", list.toStepSet(null));

        play(id);
        assertEquals(4, DeviceStandIn.injected.size());
        for (int i = 0; i < 4; i++)
            assertEquals(i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP,
                    ((MotionEvent) DeviceStandIn.injected.get(i)).getAction());
        // played to its end: the step reached is kept negative (@laststep, @lastfinish of the next play)
        assertEquals(-4, app.getSharedPreferences("freplaststeps", Context.MODE_PRIVATE).getInt("fid" + id, 0));
    }

    /** "Send stop" in the launcher's options menu stops the play in progress: the finger is lifted where it is, no more moves; the helper runs on. */
    @Test(timeout = 60000)
    public void sendStopStopsThePlayInProgress() throws Exception {
        FingerActivity launcher = LauncherTest.launchWithHelper(KEY);
        EffectBuffer swipe = EffectBuffer.allocate(27); // a finger down, moved 10 times 300 ms apart, lifted
        swipe.writeEvent(0, (short) 1, 0, (short) 3, (short) 47, 0);
        swipe.writeEvent(1, (short) 1, 0, (short) 3, (short) 57, 5);
        swipe.writeEvent(2, (short) 1, 0, (short) 3, (short) 53, 540);
        swipe.writeEvent(3, (short) 1, 0, (short) 3, (short) 54, 960);
        for (int i = 4; i < 24; i += 2) {
            swipe.writeEvent(i, (short) 1, 0, (short) 0, (short) 0, 0);
            swipe.writeEvent(i + 1, (short) 1, 300, (short) 3, (short) 53, 540 + 10 * i);
        }
        swipe.writeEvent(24, (short) 1, 0, (short) 0, (short) 0, 0);
        swipe.writeEvent(25, (short) 1, 300, (short) 3, (short) 57, -1);
        swipe.writeEvent(26, (short) 1, 0, (short) 0, (short) 0, 0);
        PlaybackList steps = new PlaybackList();
        steps.addElement(touch(540, 960));
        steps.elementAt(0).outline.buf = swipe.getData();
        long id = saveItem(3, 1, "swipe", "", steps);
        start();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("triggerfid").putExtra("fingerid", id));
        shadowOf(Looper.getMainLooper()).idle();
        while (DeviceStandIn.injected.size() < 2) // down and the first move
            Thread.sleep(10);
        shadowOf(launcher).clickMenuItem(2);
        while (DeviceStandIn.injected.size() < 3)
            Thread.sleep(10);
        MotionEvent move = (MotionEvent) DeviceStandIn.injected.get(1), next = (MotionEvent) DeviceStandIn.injected.get(2);
        assertEquals(MotionEvent.ACTION_UP, next.getAction());
        assertEquals(move.getX(), next.getX(), 0.01f);
        LauncherTest.strServ.join(1000);
        assertTrue(LauncherTest.strServ.isAlive()); // the play stopped, the helper still runs
    }

    private static SequenceEvent section(int type, int timeout, String content, int state) {
        ControlDb.Control c = new ControlDb.Control();
        c.type = type;
        c.timeout = timeout;
        c.content = content;
        SequenceEvent e = new SequenceEvent(8, c);
        e.state = state;
        return e;
    }

    /** A failed variables condition takes its failure target past a touch; a wait step holds the next touch back. */
    @Test(timeout = 60000)
    public void failedConditionSkipsATouchAndAWaitWaits() throws Exception {
        startHelper();
        PlaybackList steps = new PlaybackList();
        steps.addElement(section(14, 0, "x=num:1", 0));
        steps.addElement(section(16, 0, "and:x == 2", 4)); // failure: to step 4, the wait
        steps.addElement(touch(100, 200));
        steps.addElement(section(0, 500, "", 0));
        steps.addElement(touch(540, 960));
        for (int i = 0; i < steps.size(); i++)
            steps.elementAt(i).number = i;
        long id = saveItem(3, 1, "skip", "", steps);

        long t = System.nanoTime();
        play(id);
        assertTrue((System.nanoTime() - t) / 1000000 >= 500);
        assertEquals(2, DeviceStandIn.injected.size());
        assertEquals(360f, ((MotionEvent) DeviceStandIn.injected.get(0)).getX(), 0.01f);
    }

    /**
     * A touch step (a tap at a screen point), a key step (Menu) and a text step as their panels save
     * them reach the device; with the calibration made from the launcher's menu, the tap at its point. An empty
     * text sends nothing and the play goes on.
     */
    @Test(timeout = 120000)
    @Config(qualifiers = "w360dp-h640dp-xhdpi") // the 720 x 1280 screen the helper's display has
    public void touchKeyAndTextStepsPlayOnTheDevice() throws Exception {
        LauncherTest.calibrate(LauncherTest.launchWithHelper(KEY));
        DeviceStandIn.injected.clear(); // the calibration's test replay
        PlaybackList steps = new PlaybackList();
        steps.addElement(section(12, 200, "(200 300 0 0)", 0));
        steps.addElement(section(7, 200, "Menu", 0));
        steps.elementAt(1).section.reserved = KeyEvent.KEYCODE_MENU;
        steps.addElement(section(6, 0, "", 0));
        steps.addElement(section(6, 0, "Hi", 0));
        for (int i = 0; i < steps.size(); i++)
            steps.elementAt(i).number = i;
        play(saveItem(3, 1, "steps", "", steps));

        assertEquals(10, DeviceStandIn.injected.size());
        MotionEvent down = (MotionEvent) DeviceStandIn.injected.get(0);
        assertEquals(MotionEvent.ACTION_DOWN, down.getAction());
        assertEquals(200f, down.getX(), 1f);
        assertEquals(300f, down.getY(), 1f);
        assertEquals(MotionEvent.ACTION_UP, ((MotionEvent) DeviceStandIn.injected.get(1)).getAction());
        // the capital arrives shifted: Shift held from before its down to after its up
        int[] keys = {KeyEvent.KEYCODE_MENU, -KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.KEYCODE_H,
                -KeyEvent.KEYCODE_H, -KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.KEYCODE_I, -KeyEvent.KEYCODE_I};
        for (int i = 0; i < keys.length; i++) {
            KeyEvent key = (KeyEvent) DeviceStandIn.injected.get(2 + i);
            assertEquals(Math.abs(keys[i]), key.getKeyCode());
            assertEquals(keys[i] > 0 ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, key.getAction());
            if (keys[i] > 0)
                assertEquals(i == 3, key.isShiftPressed());
        }
    }

    /**
     * With the screen capture API chosen in the settings, a screenshot step saves the screen's
     * picture; an image step finds its template on that picture and taps the match plus its offset,
     * and on another picture takes its failure target (a touch).
     */
    @Test(timeout = 60000)
    @Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ScreenStandIn.class)
    public void capturedScreenIsSavedAndSearched() throws Exception {
        StrSettings settings = Robolectric.buildActivity(StrSettings.class).setup().get();
        ((EditTextPreference) StrSettingsTest.open(settings, "screen_screen").findPreference("fbscreenshot")).setText("4");
        startHelper();
        Bitmap shown = ImageMatchTest.noise(1, 720, 1280);
        ImageStore.Entry cut = new ImageStore.Entry();
        cut.left = 300;
        cut.top = 500;
        cut.width = 80;
        cut.height = 60;
        cut.setBuffer(AndroidUtils.bitmapToPngBytes(Bitmap.createBitmap(shown, 300, 500, 80, 60)), 1);
        PlaybackList steps = new PlaybackList();
        steps.addElement(section(9, 0, "screen", 0)); // saved as screen.png (overwrite)
        steps.elementAt(0).section.flag = 4;
        SequenceEvent find = section(1, 0, "300 500 380 560", 0); // failure: the next step
        find.section.flag = 1 | 8 | 0x40; // take a screenshot, tap the match, search exact
        find.section.from = 90;
        find.section.setOffsetRect("(10 5 0 0)");
        find.offset = -1; // success: stop
        find.setTag(cut);
        steps.addElement(find);
        steps.addElement(touch(150, 300));
        for (int i = 0; i < steps.size(); i++)
            steps.elementAt(i).number = i;
        long id = saveItem(3, 1, "find", "", steps);

        ScreenStandIn.picture = shown;
        play(id);
        assertEquals(2, DeviceStandIn.injected.size());
        MotionEvent down = (MotionEvent) DeviceStandIn.injected.get(0);
        assertEquals(350f, down.getX(), 1f);
        assertEquals(535f, down.getY(), 1f);
        Bitmap saved = BitmapFactory.decodeFile(new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "screen.png").getPath());
        int[] expected = new int[720 * 1280], actual = new int[720 * 1280];
        shown.getPixels(expected, 0, 720, 0, 0, 720, 1280);
        saved.getPixels(actual, 0, 720, 0, 0, 720, 1280);
        assertTrue(Arrays.equals(expected, actual));

        ScreenStandIn.picture = ImageMatchTest.noise(2, 720, 1280);
        DeviceStandIn.injected.clear();
        app.getSharedPreferences("freplaststeps", Context.MODE_PRIVATE).edit().clear().commit();
        play(id);
        while (DeviceStandIn.injected.size() < 2)
            Thread.sleep(50);
        assertEquals(100f, ((MotionEvent) DeviceStandIn.injected.get(0)).getX(), 0.01f);
    }
}
