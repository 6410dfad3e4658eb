/*
 * Feeds the push receiver intents shaped like the push client's and inspects what the app does in
 * response. It checks the notification posted under tag "Resident Portal" and id 415, the unread
 * count, a cached inbox file, a local broadcast and the screen the notification opens. push()
 * idles the main looper so that work the receiver queues is done before the notification manager
 * is read. The last two tests check that CloudFivePush's user identifier follows the session: it
 * is set at sign-in or at the next start, and it is dropped when the server no longer accepts the
 * token.
 */
package com.garberen.android.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.cloudfiveapp.push.CloudFivePush;
import com.garberen.android.Application;
import com.garberen.android.ServerTest;
import com.garberen.android.api.ApiRequest;
import com.garberen.android.api.user.CurrentUserRequest;
import com.garberen.android.ui.firsttimeuser.FirstTimeUserPhoneActivity;
import com.garberen.android.ui.home.myunit.HomeActivity;
import com.garberen.android.ui.leaserenewal.LeaseRenewalChooseTermActivity;
import com.garberen.android.ui.messages.MessageThreadActivity;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends ServerTest {
    private final Application app = Application.getInstance();

    /** Hands a push to the app as the push client does, and answers the notification posted. */
    private Notification push(String data) {
        // "data" carries the JSON the app routes on; alert and msgcnt end up as the notification's
        // title and count ("3" becomes number 3), as the first test asserts.
        Intent intent = new Intent().putExtra("data", data)
                .putExtra("message", "Water shut-off").putExtra("alert", "Management").putExtra("msgcnt", "3");
        // The receiver is the one the app registered with CloudFivePush, so this runs the app's
        // own handling without any network.
        CloudFivePush.getReceiver().onPushMessageReceived(intent);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // getNotification returns null when nothing was posted under this tag and id, which the
        // signed-out test relies on.
        return notifications.getNotification("Resident Portal", 415);
    }

    /**
     * Reads the component of the intent wrapped in the notification's PendingIntent, that is, the
     * screen a tap would start.
     */
    private static String opens(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName();
    }

    @Test
    public void messagePushCountsPostsAndOpensTheConversation() throws Exception {
        signIn();
        int unread = app.getCurrentUser().getUnreadMessageCount();
        // An empty cached thread list is created so that its deletion afterwards proves the push
        // invalidates the cache.
        File inbox = new File(app.getCacheDir(), "message_threads.json");
        // createNewFile returns false if the file already exists, so this also checks that no
        // earlier state left one behind.
        assertTrue(inbox.createNewFile());
        // A one-element array lets the anonymous receiver count into a variable the test can read.
        final int[] broadcasts = new int[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts[0]++;
            }
        }, new IntentFilter("com.garberen.android.broadcast_event_update_unread_message_count"));

        Notification notification = push("{\"message_id\":\"t1\"}");

        // Compared with the count read before the push, so the seed's starting value does not
        // matter.
        assertEquals(unread + 1, app.getCurrentUser().getUnreadMessageCount());
        assertFalse(inbox.exists());
        // Exactly one unread-count broadcast is expected per message push.
        assertEquals(1, broadcasts[0]);
        assertEquals("Management", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(3, notification.number);
        // A message push goes to the MESSAGE channel, and the next assertion checks that the
        // channel was created with the name "Messages".
        assertEquals("com.garberen.android.channels.MESSAGE", notification.getChannelId());
        assertEquals("Messages", ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel(notification.getChannelId()).getName().toString());
        assertEquals(MessageThreadActivity.class.getName(), opens(notification));
        // The thread id from the payload's message_id is passed on as the "messageId" extra.
        assertEquals("t1", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("messageId"));
    }

    @Test
    public void otherPushesOpenLeaseRenewalOrMyUnit() throws Exception {
        signIn();
        // A lease_renewal_reminder type takes priority over a message_id in the same payload.
        assertEquals(LeaseRenewalChooseTermActivity.class.getName(), opens(push("{\"message_type\":\"lease_renewal_reminder\",\"message_id\":\"t1\"}")));
        assertEquals(HomeActivity.class.getName(), opens(push("{\"message_type\":\"event\"}")));
        // A payload that is not JSON falls back to HomeActivity, the same target as an unrouted
        // type.
        assertEquals(HomeActivity.class.getName(), opens(push("not json")));
    }

    @Test
    public void withoutASignedInUserNothingIsPosted() {
        // There is no signIn here, and ServerTest's setup already logged any earlier session out,
        // so the receiver posts nothing.
        assertNull(push("{\"message_id\":\"t1\"}"));
    }

    @Test
    public void aStoredSessionRegistersTheDeviceForItsUserAtTheNextStart() throws Exception {
        signIn();
        // Calling onCreate again acts as a restart with the session still in preferences;
        // registration must then come from the stored user "u1".
        app.onCreate();
        assertEquals("u1", app.getCurrentUser().getId());
        assertEquals("u1", CloudFivePush.getUserIdentifier());
    }

    @Test
    public void registrationFollowsTheSessionUntilTheServerEndsIt() throws Exception {
        // Configuration is expected from app startup alone, before any session exists.
        assertTrue(CloudFivePush.isConfigured());
        signIn();
        assertEquals("u1", CloudFivePush.getUserIdentifier());

        while (server.all("tokens").size() > 0) server.all("tokens").remove(0);
        // Any authenticated call would do here; the callbacks are empty because the outcome is
        // read from the app state.
        new CurrentUserRequest(new ApiRequest.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
            }

            @Override
            public void onFailure(Integer status, String message, ApiRequest request, JSONObject response) {
            }
        }).send();
        // The app clears the current user itself when the server rejects the token, and the test
        // waits for that.
        waitFor(() -> app.getCurrentUser() == null);

        assertFalse(CloudFivePush.isRegistered());
        // The signed-out start is launched from the Application, so it is read from the
        // application's shadow rather than from an activity's.
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(FirstTimeUserPhoneActivity.class.getName(), start.getComponent().getClassName());
        // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
        assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
