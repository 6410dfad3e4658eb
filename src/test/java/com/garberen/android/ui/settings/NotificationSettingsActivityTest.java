/*
 * Checks that turning off the push switch on the notification settings screen, opened from
 * Settings, leaves the signed-in user on email notifications both in the app's current user and in
 * the server's users collection, and shows a success snackbar.
 */
package com.garberen.android.ui.settings;

import android.content.Intent;
import android.widget.Switch;
import android.widget.TextView;

import com.garberen.android.Application;
import com.garberen.android.ServerTest;
import com.garberen.android.ui.home.settings.SettingsActivity;
import com.niido.niidomd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsActivityTest extends ServerTest {

    @Test
    public void switchingOffPushKeepsEmailOnTheServerAndTheUser() throws Exception {
        signIn();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.settingsNotification).performClick();
        Intent opened = shadowOf(settings).getNextStartedActivity();

        // Built from the intent the Settings click started, so the screen receives whatever
        // Settings passes it.
        NotificationSettingsActivity activity = Robolectric.buildActivity(NotificationSettingsActivity.class, opened).setup().get();
        Switch push = activity.findViewById(R.id.push_switch);
        // The user signed in here starts with push on, so the single click below turns it off.
        assertTrue(push.isChecked());
        push.performClick();
        // The save is asynchronous, so the test polls the app's cached user; the server record is
        // checked separately after the wait.
        waitFor(() -> "email".equals(Application.getInstance().getCurrentUser().getNotificationPreference()));

        assertEquals("email", server.find("users", "u1").get("notification_preference").getAsString());
        // The snackbar is looked up on the notification screen itself, so the success message must
        // be shown there rather than on Settings.
        assertEquals(activity.getString(R.string.message_notification_preference_success),
                ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());
    }
}
