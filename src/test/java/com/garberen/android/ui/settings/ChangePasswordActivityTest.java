/*
 * Exercises the change-password screen against the ServerTest server. open signs in, reaches the
 * screen through its Settings row and builds it from the captured intent. type fills the three
 * fields, and the tests check when submit is enabled, that server refusals appear on the old
 * password field, and that only an accepted change alters the stored password.
 */
package com.garberen.android.ui.settings;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.garberen.android.ServerTest;
import com.garberen.android.ui.home.settings.SettingsActivity;
import com.niido.niidomd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordActivityTest extends ServerTest {
    private ChangePasswordActivity activity;

    /**
     * The assertion on the started intent proves the Settings row leads to this screen before the
     * test builds it. Idling the main looper runs work the screen posted during setup.
     */
    private void open() throws Exception {
        signIn();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.settingsChangePassword).performClick();
        Intent opened = shadowOf(settings).getNextStartedActivity();
        assertEquals(ChangePasswordActivity.class.getName(), opened.getComponent().getClassName());
        activity = Robolectric.buildActivity(ChangePasswordActivity.class, opened).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * All three fields are set on every call, so each call fully replaces the previous input.
     */
    private void type(String oldPassword, String newPassword, String confirmation) {
        ((EditText) activity.findViewById(R.id.old_password)).setText(oldPassword);
        ((EditText) activity.findViewById(R.id.new_password)).setText(newPassword);
        ((EditText) activity.findViewById(R.id.confirm_password)).setText(confirmation);
    }

    @Test
    public void theNewPasswordSignsInNextTime() throws Exception {
        open();
        View submit = activity.findViewById(R.id.action_submit);
        // With the confirmation empty, submit stays disabled; filling it in the next line enables
        // it.
        type("password", "new secret", "");
        assertFalse(submit.isEnabled());
        type("password", "new secret", "new secret");
        assertTrue(submit.isEnabled());
        submit.performClick();
        waitFor(activity::isFinishing);

        // Signing in again with the new password shows the server stored the change.
        signInAs("resident@example.com", "new secret");
    }

    @Test
    public void theServersRefusalShowsOnTheOldPasswordField() throws Exception {
        open();
        EditText oldPassword = activity.findViewById(R.id.old_password);
        // A wrong current password is refused by the server, and its message is set as the error
        // of the old password field.
        type("wrong", "new secret", "new secret");
        activity.findViewById(R.id.action_submit).performClick();
        waitFor(() -> oldPassword.getError() != null);
        assertEquals("The current password is incorrect.", oldPassword.getError().toString());

        type("password", "new secret", "other secret");
        activity.findViewById(R.id.action_submit).performClick();
        // The mismatch message also lands on the old password field. String.valueOf lets the poll
        // run while the error is null, and the wait is needed because the previous error is still
        // showing until the reply arrives.
        waitFor(() -> "The new passwords do not match.".equals(String.valueOf(oldPassword.getError())));
        assertFalse(activity.isFinishing());
        // Neither refused attempt changed the stored password.
        assertEquals("password", server.find("users", "u1").get("password").getAsString());
    }
}
