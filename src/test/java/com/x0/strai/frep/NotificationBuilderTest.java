package com.x0.strai.frep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationBuilderTest {
    /** The service's ongoing notification shows its own layout, with its buttons wired to PendingIntents SDK 34 accepts. */
    @Test
    public void ongoingNotificationShowsItsLayout() {
        Context app = RuntimeEnvironment.getApplication();
        for (boolean editing : new boolean[] {false, true}) {
            Notification n = new NotificationBuilder(app, "Touch Recorder", "ready", R.drawable.ic_not_manual, null,
                    new long[] {0, 100, 200}, true, true, editing).getNotification2();
            assertEquals("notsndvib", n.getChannelId());
            assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
            View v = n.contentView.apply(app, new FrameLayout(app));
            assertEquals("ready", ((TextView) v.findViewById(R.id.not_text)).getText().toString());
            assertEquals(editing ? R.drawable.ic_not_editor : R.drawable.ic_not_autoshow,
                    shadowOf(((ImageView) v.findViewById(R.id.not_button_edit)).getDrawable()).getCreatedFromResId());
            v.findViewById(R.id.not_button_manage).performClick();
        }
        // Not editing, "manage" opens TriggerActivity without an item, which opens the manager.
        Intent manage = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TriggerActivity.class.getName(), manage.getComponent().getClassName());
        assertEquals(-1L, manage.getLongExtra("fingerid", 0));
        PendingIntent edit = PendingIntent.getBroadcast(app, 2, new Intent("com.x0.strai.frep.action.EDITCURRENT"),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        assertTrue(shadowOf(edit).isImmutable());
    }
}
