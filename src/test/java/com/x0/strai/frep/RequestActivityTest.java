package com.x0.strai.frep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class RequestActivityTest {
    /** ScreenRecorder asks through RequestActivity, the user grants, and the grant comes back to start the projection. */
    @Test(timeout = 20000)
    public void grantReachesScreenRecorder() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        final boolean[] started = new boolean[1];
        // requestProjection blocks its caller until the result is back, so it runs off the main thread.
        Thread caller = new Thread(() -> started[0] = ScreenRecorder.getInstance(app)
                .requestProjection(app, new Handler(Looper.getMainLooper()), new Object()));
        caller.start();
        Intent request;
        while ((request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) == null) Thread.sleep(10);
        while (caller.getState() != Thread.State.WAITING) Thread.sleep(10);

        assertEquals(RequestActivity.class.getName(), request.getComponent().getClassName());
        RequestActivity a = Robolectric.buildActivity(RequestActivity.class, request).setup().get();
        ShadowActivity.IntentForResult capture = shadowOf(a).getNextStartedActivityForResult();
        Bundle token = new Bundle();
        token.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Binder());
        shadowOf(a).receiveResult(capture.intent, Activity.RESULT_OK, new Intent().putExtras(token));
        shadowOf(Looper.getMainLooper()).idle();
        caller.join();
        assertTrue(started[0]);
        assertTrue(a.isFinishing());
    }

    /** A second request while one waits for the user is turned away as busy (257); the first still gets its answer. */
    @Test
    public void secondRequestIsBusy() {
        final List<Integer> codes = new ArrayList<>();
        Intent capture = new Intent("capture");
        ActivityController<RequestActivity> c = Robolectric.buildActivity(RequestActivity.class,
                new Intent("reqrecord").putExtra("captureintent", capture).putExtra("resreceiver", receiver(codes, 100)))
                .setup();
        c.pause().newIntent(new Intent("reqrecord").putExtra("captureintent", capture)
                .putExtra("resreceiver", receiver(codes, 200))).resume();
        shadowOf(c.get()).receiveResult(capture, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList(200 + 257, 100 + Activity.RESULT_CANCELED), codes);
    }

    private static ResultReceiver receiver(final List<Integer> codes, final int base) {
        return new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                codes.add(base + resultCode);
            }
        };
    }
}
