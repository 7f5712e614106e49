package com.x0.strai.frep;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;

import device.DeviceStandIn;
import device.StrServHost;

import java.io.InputStream;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The app's ServerLink against the helper StrServ, started here on the device stand-in and on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceStandIn.class)
public class ServerLinkTest {
    private static final String KEY = "t0uchk3y";
    private final InputStream stdin = System.in;
    private Context context;
    private Thread helper;

    @Before
    public void startHelper() throws Exception {
        context = RuntimeEnvironment.getApplication();
        helper = StrServHost.start(context, KEY);
    }

    @After
    public void stopHelper() throws Exception {
        StrServ.mainLooper.quit();
        helper.join(10000);
        System.setIn(stdin);
    }

    private ServerLink link(String key) {
        SharedPreferences prefs = context.getSharedPreferences("frepsettings", Context.MODE_PRIVATE);
        prefs.edit().putString("inetkey", key).commit();
        return ServerLink.createInstance(context, context.getDir("bin", Context.MODE_PRIVATE).getPath(), false,
                ServerUtil.getInetKey(prefs));
    }

    /** The device table of the recorded touchscreen: slot 1, 1080 x 1920 device units. */
    private static byte[] table() {
        DeviceDb.DeviceEntry screen = new DeviceDb.DeviceEntry();
        screen.deviceClass = 4 | 16;
        screen.path = "/dev/input/event1";
        screen.name = "stand-in touchscreen";
        screen.xLength = 1080;
        screen.yLength = 1920;
        ArrayList<DeviceDb.DeviceEntry> entries = new ArrayList<>();
        entries.add(screen);
        return EffectBuffer.buildFromList(entries);
    }

    /** One finger down at device point (540, 960) on slot 1, lifted liftMs later. */
    private static byte[] tap(int liftMs) {
        EffectBuffer tap = EffectBuffer.allocate(7);
        tap.writeEvent(0, (short) 1, 0, (short) 3, (short) 47, 0);       // ABS_MT_SLOT
        tap.writeEvent(1, (short) 1, 0, (short) 3, (short) 57, 5);       // ABS_MT_TRACKING_ID
        tap.writeEvent(2, (short) 1, 0, (short) 3, (short) 53, 540);     // ABS_MT_POSITION_X
        tap.writeEvent(3, (short) 1, 0, (short) 3, (short) 54, 960);     // ABS_MT_POSITION_Y
        tap.writeEvent(4, (short) 1, 0, (short) 0, (short) 0, 0);        // SYN_REPORT
        tap.writeEvent(5, (short) 1, liftMs, (short) 3, (short) 57, -1);
        tap.writeEvent(6, (short) 1, 0, (short) 0, (short) 0, 0);
        return tap.getData();
    }

    /** The type of the helper's reply: 1 for '*' (done), 2 for 'b' (refused or stopped). */
    private static int send(ServerLink link, char tag, byte[] packet) {
        link.writeTagged((byte) tag, packet);
        return new EffectBuffer(link.takeReadBuffer()).getType();
    }

    @Test(timeout = 60000)
    public void versionRequestGetsTheHelpersAnswer() {
        ServerLink link = link(KEY);
        assertEquals(3, link.getMode());
        assertEquals(17 + 21, link.write(new byte[] { 'V' }));
        // the name MainActivity.readServerResponse reads
        assertEquals("StrServ Extension 0.4", new EffectBuffer(link.takeReadBuffer()).readName());
    }

    /** A tap sent before any device table plays nothing, and the helper goes on answering. */
    @Test(timeout = 60000)
    public void tapBeforeTheTableLeavesTheHelperAnswering() {
        ServerLink link = link(KEY);
        send(link, 'P', tap(40));
        assertEquals(1, send(link, 'd', table()));
        assertEquals(1, send(link, 'P', tap(40)));
        assertEquals(2, DeviceStandIn.injected.size());
    }

    @Test(timeout = 60000)
    public void tapArrivesAtTheDeviceScaledToTheDisplay() {
        ServerLink link = link(KEY);
        assertEquals(1, send(link, 'd', table()));
        assertEquals(1, send(link, 'P', tap(40)));  // tagged 80 as CalibrationView sends
        assertEquals(2, DeviceStandIn.injected.size());
        MotionEvent down = (MotionEvent) DeviceStandIn.injected.get(0);
        MotionEvent up = (MotionEvent) DeviceStandIn.injected.get(1);
        assertEquals(MotionEvent.ACTION_DOWN, down.getAction());
        assertEquals(MotionEvent.ACTION_UP, up.getAction());
        // 1080 x 1920 device units on a 720 x 1280 display (stubs/bin/wm)
        assertEquals(360f, down.getX(), 0.01f);
        assertEquals(640f, down.getY(), 0.01f);
        assertEquals(1, down.getDeviceId());
        assertEquals(40, up.getEventTime() - down.getEventTime());
    }

    @Test(timeout = 60000)
    public void requestWithoutTheKeyIsRefused() {
        ServerLink link = link(null);
        assertEquals(2, send(link, 'd', table()));
        assertEquals(2, send(link, 'P', tap(40)));
        assertEquals(0, DeviceStandIn.injected.size());
    }

    /** A table sent while a tap plays is no events to queue: a tap queued after it still plays. */
    @Test(timeout = 30000)
    public void tapQueuedAfterATableIsNotHeldUp() throws Exception {
        assertEquals(1, send(link(KEY), 'd', table()));
        Thread slowTap = new Thread(() -> send(link(KEY), 'P', tap(1000)));
        slowTap.start();
        Thread.sleep(200);
        Thread newTable = new Thread(() -> send(link(KEY), 'd', table()));
        newTable.start();
        Thread.sleep(200);
        assertEquals(1, send(link(KEY), 'P', tap(40)));
        assertEquals(4, DeviceStandIn.injected.size());
    }
}
