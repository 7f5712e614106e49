package com.x0.strai.frep;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FingerAccServiceTest {
    private final List<String> received = new ArrayList<>();
    private FingerAccService service;

    /** "active" is what ForegroundMonitorService writes in mode 3; the receiver is registered on the bus as it registers. */
    @Before
    public void connect() {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("accserv", Context.MODE_PRIVATE).edit().putBoolean("active", true).commit();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getStringExtra("pkgname"));
            }
        }, new IntentFilter("com.x0.strai.frep.action.PKGCHANGED"));
        service = Robolectric.setupService(FingerAccService.class);
        service.onServiceConnected();
    }

    /** Shows one application window of pkg and reports the window change, as the system does. */
    private void showWindow(String pkg) {
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setPackageName(pkg);
        AccessibilityWindowInfo w = AccessibilityWindowInfo.obtain();
        shadowOf(w).setType(AccessibilityWindowInfo.TYPE_APPLICATION);
        shadowOf(w).setRoot(root);
        shadowOf(w).setFocused(true);
        shadowOf(service).setWindows(Arrays.asList(w));
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOWS_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The same app is not resent, the system UI is ignored, "tmppkg" overrides until cleared, "active" off stops it. */
    @Test
    public void repeatsIgnoredPackagesAndOverride() {
        showWindow("com.example.game");
        showWindow("com.example.game");
        showWindow("com.android.systemui");
        assertEquals(Arrays.asList("com.example.game"), received);

        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("accserv", Context.MODE_PRIVATE).edit().putString("tmppkg", "com.example.edit").commit();
        showWindow("com.example.other");
        app.getSharedPreferences("accserv", Context.MODE_PRIVATE).edit().putString("tmppkg", "").commit();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("com.example.game", "com.example.edit", "com.example.other"), received);

        app.getSharedPreferences("accserv", Context.MODE_PRIVATE).edit().putBoolean("active", false).commit();
        showWindow("com.example.game");
        assertEquals(3, received.size());
    }
}
