/*
 * Drives the feedback screen under Robolectric against the test server. open() signs in and
 * reaches the screen through the Settings click, as a user would. One test submits text and checks
 * both the stored record and the Settings screen started after the feedback screen closes. The
 * other submits nothing and checks that the server's refusal appears on the text field and nothing
 * is stored.
 */
package com.garberen.android.ui.settings;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.garberen.android.ServerTest;
import com.garberen.android.ui.home.settings.SettingsActivity;
import com.niido.niidomd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CreateFeedbackActivityTest extends ServerTest {

    private CreateFeedbackActivity open() throws Exception {
        signIn();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.settingsFeedback).performClick();
        // Building from the intent Settings actually started keeps the test tied to the way
        // Settings opens the feedback screen, extras included.
        Intent opened = shadowOf(settings).getNextStartedActivity();
        CreateFeedbackActivity activity = Robolectric.buildActivity(CreateFeedbackActivity.class, opened).setup().get();
        // Runs any work the screen posted during setup, so tests start from a fully started
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void feedbackIsSentAndSettingsConfirmsIt() throws Exception {
        CreateFeedbackActivity activity = open();
        ((EditText) activity.findViewById(R.id.feedback)).setText("The lobby door sticks.");
        activity.findViewById(R.id.action_submit).performClick();
        // Submission is asynchronous; the screen finishing is the signal that the reply came back.
        waitFor(activity::isFinishing);

        // get(0) relies on the feedbacks collection holding nothing before this submission, so the
        // only record is the one just sent.
        assertEquals("The lobby door sticks.", server.all("feedbacks").get(0).getAsJsonObject().get("feedback").getAsString());
        // The confirmation appears as a snackbar on the Settings screen the feedback screen
        // starts, not on the feedback screen itself.
        Intent next = shadowOf(activity).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        assertEquals(activity.getString(R.string.feedback_submitted),
                ((TextView) settings.findViewById(R.id.snackbar_text)).getText().toString());
    }

    @Test
    public void emptyFeedbackShowsTheServersRefusalOnTheField() throws Exception {
        CreateFeedbackActivity activity = open();
        activity.findViewById(R.id.action_submit).performClick();
        EditText feedback = activity.findViewById(R.id.feedback);
        // The message comes back from the server, so the test waits for the error to be set
        // instead of reading it right after the click.
        waitFor(() -> feedback.getError() != null);
        assertEquals("Please enter your feedback.", feedback.getError().toString());
        assertEquals(0, server.all("feedbacks").size());
    }
}
