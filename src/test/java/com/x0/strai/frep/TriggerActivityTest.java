package com.x0.strai.frep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TriggerActivityTest {
    private final List<Intent> received = new ArrayList<>();
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void listen() {
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("triggerfid"));
    }

    private void serviceRunning() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, "com.x0.strai.frep.FingerService");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(info));
    }

    private TriggerActivity trigger(Intent intent) {
        TriggerActivity a = Robolectric.buildActivity(TriggerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** Without the service the user gets the icon toast; without item data the manager opens instead. */
    @Test
    public void notRunningAndNoItem() {
        TriggerActivity a = trigger(new Intent(app, TriggerActivity.class).putExtra("fingerid", 42L));
        TextView text = (TextView) ShadowToast.getLatestToast().getView().findViewById(android.R.id.title);
        assertEquals(app.getString(R.string.toast_notrunning), text.getText().toString());
        assertTrue(a.isFinishing());

        serviceRunning();
        trigger(new Intent(app, TriggerActivity.class));
        Intent manager = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.x0.strai.frep.FingerActivity", manager.getComponent().getClassName());
        assertEquals("Manager", manager.getStringExtra("shortcutclass"));
        assertEquals(0, received.size());
    }
}
