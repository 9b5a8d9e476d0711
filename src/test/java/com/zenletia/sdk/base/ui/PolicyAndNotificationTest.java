/*
 * Runs PolicyActivity through Robolectric with and without the extras it reads. With "title" and
 * "url", it shows the title, loads the url in its webView and finishes only when back is clicked;
 * with no url, it is already finishing after setup. NotificationReceiver is called directly: it
 * posts nothing when "title" is missing, and otherwise it posts title and desc with the
 * application's icon.
 */
package com.zenletia.sdk.base.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.zenletia.sdk.base.R;
import com.zenletia.sdk.base.receiver.NotificationReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PolicyAndNotificationTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void policyShowsTitleLoadsUrlAndBackCloses() {
        Intent intent = new Intent(context, PolicyActivity.class)
                .putExtra("title", "Terms").putExtra("url", "https://example.invalid/terms");
        // setup takes the activity through create, start and resume, so any work done in those
        // steps has happened before the assertions.
        PolicyActivity activity = Robolectric.buildActivity(PolicyActivity.class, intent).setup().get();
        assertEquals("Terms", ((TextView) activity.findViewById(R.id.zenletia_title)).getText().toString());
        // The WebView shadow records the last url passed to loadUrl.
        assertEquals("https://example.invalid/terms", shadowOf(activity.webView).getLastLoadedUrl());
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.zenletia_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void policyWithoutUrlClosesAtOnce() {
        PolicyActivity activity = Robolectric.buildActivity(PolicyActivity.class,
                new Intent(context, PolicyActivity.class)).setup().get();
        // With an empty intent the activity is already finishing after setup, before any click.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void notificationPostedOnlyWithTitle() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationReceiver receiver = new NotificationReceiver();
        // A desc without a title posts nothing, so the manager holds no notification.
        receiver.onReceive(context, new Intent().putExtra("desc", "no title"));
        assertEquals(0, shadowOf(manager).size());
        // The id extra of 7 is sent but not checked; the assertions cover only the count, the
        // texts and the icon.
        receiver.onReceive(context, new Intent().putExtra("title", "Gift").putExtra("desc", "Claim it").putExtra("id", 7));
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Gift", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Claim it", notification.extras.getString(Notification.EXTRA_TEXT));
        // The small icon is the application's own icon resource from ApplicationInfo.
        assertEquals(context.getApplicationInfo().icon, notification.getSmallIcon().getResId());
    }
}
