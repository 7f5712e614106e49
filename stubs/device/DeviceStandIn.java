package device;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInputManager;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowProcess;

/**
 * Stand-in for the device under the helper server StrServ: there is no phone here. Under Robolectric
 * it takes the input service's place: InputManager lists one touchscreen (plugIn), and each event
 * StrServ injects is recorded in {@link #injected} (and printed) instead of reaching a screen. The
 * display size StrServ reads with "wm size" comes from stubs/bin/wm. A touch a run makes on the
 * screen (touch) is registered by the touchscreen as its raw events, which the device-side recorder
 * (Recorder) reads. Its clock (Clock) keeps the time since boot at the JVM's uptime at least.
 */
@Implements(InputManager.class)
public class DeviceStandIn extends ShadowInputManager {
    /** Copies of the injected events, oldest first. */
    public static final List<InputEvent> injected = Collections.synchronizedList(new ArrayList<InputEvent>());

    @Implementation
    @Override
    protected boolean injectInputEvent(InputEvent event, int mode) {
        injected.add(event instanceof MotionEvent ? MotionEvent.obtain((MotionEvent) event) : new KeyEvent((KeyEvent) event));
        System.out.println("injected " + event);
        return true;
    }

    /** The touchscreen's range in device units; its glass reaches past the display by EDGE_X units left and right and EDGE_TOP on top. */
    static final int WIDTH = 1080, HEIGHT = 1920, EDGE_X = 30, EDGE_TOP = 40;

    /** The touchscreen's raw events as registered, oldest first: {input device, ms since the one before, type, code, value}. */
    static final BlockingDeque<int[]> touchscreen = new LinkedBlockingDeque<int[]>();
    private static long lastTime;
    private static int trackingId;

    /**
     * A touch made on the screen at the event's pixel point of the window whose root view is given:
     * the touchscreen registers it (one finger, multi-touch slot 0: the finger's id on down, its
     * position in device units, -1 on its lift, each report closed by a sync), and the same event
     * reaches the window.
     */
    public static boolean touch(View window, MotionEvent event) {
        int action = event.getActionMasked(), delay = (int) (event.getEventTime() - lastTime);
        lastTime = event.getEventTime();
        if (action == MotionEvent.ACTION_DOWN) {
            register(delay, 47, 0);
            register(0, 57, ++trackingId);
            delay = 0;
        }
        register(delay, 53, EDGE_X + Math.round(event.getRawX() * (WIDTH - 2 * EDGE_X) / window.getResources().getDisplayMetrics().widthPixels));
        register(0, 54, EDGE_TOP + Math.round(event.getRawY() * (HEIGHT - EDGE_TOP) / window.getResources().getDisplayMetrics().heightPixels));
        if (action == MotionEvent.ACTION_UP)
            register(0, 57, -1);
        touchscreen.add(new int[]{1, 0, 0, 0, 0});
        return window.dispatchTouchEvent(event);
    }

    private static void register(int delay, int code, int value) {
        touchscreen.add(new int[]{1, delay, 3, code, value});
    }

    /**
     * The device's clock (registered in robolectric.properties): the device boots with this JVM, so its
     * time since boot (elapsedRealtime, from which the app reckons the boot) is never behind the JVM's
     * uptime, however long a run takes; Robolectric's clock (100 ms at each test's start) gives the rest.
     */
    @Implements(SystemClock.class)
    public static class Clock extends ShadowPausedSystemClock {
        @Implementation
        protected static long elapsedRealtime() {
            return Math.max(ShadowPausedSystemClock.elapsedRealtime(), ManagementFactory.getRuntimeMXBean().getUptime());
        }
    }

    /**
     * Plugs in the touchscreen: input device 1, WIDTH x HEIGHT device units. The device runs as this
     * JVM's process.
     */
    public static void plugIn(Context context) {
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        InputManager inputManager = context.getSystemService(InputManager.class);
        ((DeviceStandIn) Shadow.extract(inputManager)).addInputDevice(new InputDevice.Builder().setId(1)
                .setName("stand-in touchscreen").setSources(InputDevice.SOURCE_TOUCHSCREEN)
                .addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_TOUCHSCREEN, 0, WIDTH, 0, 0, 0)
                .addMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_TOUCHSCREEN, 0, HEIGHT, 0, 0, 0).build());
    }
}
