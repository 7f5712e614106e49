package device;

import android.content.Context;
import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.lang.management.ManagementFactory;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInputManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Stand-in for the device under the helper server StrServ: there is no phone here. Under Robolectric
 * it takes the input service's place: InputManager lists one touchscreen (plugIn), and each event
 * StrServ injects is recorded in {@link #injected} (and printed) instead of reaching a screen. The
 * display size StrServ reads with "wm size" comes from stubs/bin/wm.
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

    /**
     * Plugs in the touchscreen: input device 1, 1080 x 1920 device units. The device runs as this
     * JVM's process, which it booted with: Robolectric's clock, at 100 ms each test, is moved on to
     * the JVM's uptime, so the helper's start (pid file) falls after the boot the app reckons.
     */
    public static void plugIn(Context context) {
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        ShadowSystemClock.advanceBy(Duration.ofMillis(ManagementFactory.getRuntimeMXBean().getUptime()));
        InputManager inputManager = context.getSystemService(InputManager.class);
        ((DeviceStandIn) Shadow.extract(inputManager)).addInputDevice(new InputDevice.Builder().setId(1)
                .setName("stand-in touchscreen").setSources(InputDevice.SOURCE_TOUCHSCREEN)
                .addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_TOUCHSCREEN, 0, 1080, 0, 0, 0)
                .addMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_TOUCHSCREEN, 0, 1920, 0, 0, 0).build());
    }
}
