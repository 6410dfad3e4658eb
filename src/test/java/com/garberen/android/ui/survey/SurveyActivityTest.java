/*
 * Walks survey "s1" through the survey screen under Robolectric against the test server, plus a
 * missing survey "s9". open() builds the screen for a survey id and waits until it either finishes
 * or shows the introduction. After each move, settle() lets the one-second slide between screens
 * finish, and choose() picks a radio option by its label. answer() pulls one question's answer out
 * of the first stored response. The tests cover answering every question type and submitting,
 * going back and taking another branch, leaving from the introduction with and without answers,
 * retrying a failed submission, and a survey that cannot be loaded.
 */
package com.garberen.android.ui.survey;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.garberen.android.ServerTest;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.niido.niidomd.R;
import com.trafi.ratingseekbar.RatingSeekBar;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SurveyActivityTest extends ServerTest {
    /**
     * Replaced by each open() call, so the helpers always act on the latest screen, even when one
     * test opens the survey twice.
     */
    private SurveyActivity activity;

    private void open(String surveyId) throws Exception {
        activity = Robolectric.buildActivity(SurveyActivity.class,
                SurveyActivity.Companion.createIntent(RuntimeEnvironment.getApplication(), surveyId)).setup().get();
        // Waits for either outcome because a survey that fails to load finishes the screen instead
        // of showing the introduction.
        waitFor(() -> activity.isFinishing() || activity.findViewById(R.id.surveyIntroDescription) != null);
        settle();
    }

    /** Lets the slide between two screens run to its end. */
    private static void settle() {
        // idleFor moves the main looper's clock forward one second and runs anything scheduled
        // within it, such as the slide animation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * The generic return lets callers assign the view to its concrete type without a cast.
     */
    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private void click(int buttonId) {
        view(buttonId).performClick();
        settle();
    }

    /**
     * Clicks every button whose label equals the text; if no label matches, nothing is clicked and
     * nothing fails here.
     */
    private void choose(String text) {
        RadioGroup group = view(R.id.surveyQuestionMultipleChoiceRadioGroup);
        for (int i = 0; i < group.getChildCount(); i++) {
            RadioButton button = (RadioButton) group.getChildAt(i);
            if (button.getText().toString().equals(text)) button.performClick();
        }
    }

    /**
     * Looks only at the first stored response and answers null when the question has no answer in
     * it, which the back test uses to show that a question off the taken path was not sent.
     */
    private JsonObject answer(String questionId) {
        JsonObject response = server.all("survey_responses").get(0).getAsJsonObject();
        for (int i = 0; i < response.getAsJsonArray("answers").size(); i++) {
            JsonObject answer = response.getAsJsonArray("answers").get(i).getAsJsonObject();
            if (answer.get("question_id").getAsString().equals(questionId)) return answer;
        }
        return null;
    }

    @Test
    public void takingTheSurveyAnswersEachQuestionByItsTypeAndSubmits() throws Exception {
        signIn();
        open("s1");
        assertEquals("Help us make Maple Court better. It takes about five minutes.",
                ((TextView) view(R.id.surveyIntroDescription)).getText().toString().trim());
        click(R.id.surveyStartButton);

        assertEquals("Have you used the fitness center?", ((TextView) view(R.id.surveyQuestionMultipleChoiceText)).getText().toString());
        ProgressBar progress = view(R.id.surveyProgressBar);
        // Five questions in all, and the first question already counts as step one.
        assertEquals(5, progress.getMax());
        assertEquals(1, progress.getProgress());
        // Next stays disabled until a choice is made.
        assertFalse(view(R.id.surveyQuestionMultipleChoiceNextButton).isEnabled());
        choose("Yes");
        click(R.id.surveyQuestionMultipleChoiceNextButton);

        assertEquals(2, progress.getProgress());
        ((RatingSeekBar) view(R.id.surveyQuestionRangeRatingSeekBar)).setProgress(8);
        assertEquals("8", ((TextView) view(R.id.surveyQuestionRangeCurrentValue)).getText().toString());
        click(R.id.surveyQuestionRangeNextButton);

        LinearLayout boxes = view(R.id.surveyQuestionMultipleSelectCheckBoxLayout);
        ((CheckBox) boxes.getChildAt(0)).setChecked(true);
        ((CheckBox) boxes.getChildAt(2)).setChecked(true);
        click(R.id.surveyQuestionMultipleSelectNextButton);

        choose("Email");
        click(R.id.surveyQuestionMultipleChoiceNextButton);

        Button submit = view(R.id.surveyQuestionFreeTextNextButton);
        // The last question's button reads Submit instead of moving to another question.
        assertEquals("Submit", submit.getText().toString());
        ((EditText) view(R.id.surveyQuestionFreeTextInput)).setText("  More bike racks, please.  ");
        click(R.id.surveyQuestionFreeTextNextButton);

        waitFor(() -> activity.isFinishing());
        assertEquals("Thanks for taking the survey!", ShadowToast.getTextOfLatestToast());
        assertEquals("yes", answer("q1").get("choice_value").getAsString());
        assertEquals("8", answer("q2").get("choice_value").getAsString());
        // Compares the JSON text, so both the order and the exact values of the selected options
        // matter.
        assertEquals("[\"pool\",\"classes\"]", answer("q3").get("choice_values").toString());
        assertEquals("email", answer("q4").get("choice_value").getAsString());
        assertEquals("More bike racks, please.", answer("q5").get("choice_value").getAsString());
    }

    @Test
    public void backReturnsToTheAnsweredQuestionAndAnswersOffTheTakenPathAreNotSent() throws Exception {
        signIn();
        open("s1");
        click(R.id.surveyStartButton);
        choose("Yes");
        click(R.id.surveyQuestionMultipleChoiceNextButton);
        click(R.id.surveyQuestionRangeNextButton);

        // Two backs go from the third screen to the first question, where the earlier "Yes" (the
        // first option) is still checked.
        activity.onBackPressed();
        settle();
        activity.onBackPressed();
        settle();
        assertTrue(((RadioButton) ((RadioGroup) view(R.id.surveyQuestionMultipleChoiceRadioGroup)).getChildAt(0)).isChecked());

        // "No" branches straight to the amenities question, leaving the rating question off the
        // path.
        choose("No");
        click(R.id.surveyQuestionMultipleChoiceNextButton);
        assertEquals("Which amenities would you like more of?", ((TextView) view(R.id.surveyQuestionMultipleSelectText)).getText().toString());
        click(R.id.surveyQuestionMultipleSelectNextButton);
        choose("This app");
        click(R.id.surveyQuestionMultipleChoiceNextButton);
        ((EditText) view(R.id.surveyQuestionFreeTextInput)).setText("No");
        click(R.id.surveyQuestionFreeTextNextButton);

        waitFor(() -> activity.isFinishing());
        assertEquals("no", answer("q1").get("choice_value").getAsString());
        // The rating was visited on the abandoned branch but is not sent; four answers remain out
        // of five questions.
        assertEquals(null, answer("q2"));
        assertEquals(4, server.all("survey_responses").get(0).getAsJsonObject().getAsJsonArray("answers").size());
    }

    @Test
    public void backFromTheIntroductionAsksOnlyWhenAnswersWouldBeLost() throws Exception {
        signIn();
        open("s1");
        click(R.id.surveyStartButton);
        // Going back after starting but before answering returns to the introduction.
        activity.onBackPressed();
        settle();
        assertTrue(view(R.id.surveyStartButton).isShown());
        // With nothing answered, leaving closes the screen with no dialog.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());

        open("s1");
        click(R.id.surveyStartButton);
        choose("Yes");
        click(R.id.surveyQuestionMultipleChoiceNextButton);
        // Two backs after one answer lead to the introduction with that answer still held.
        activity.onBackPressed();
        settle();
        activity.onBackPressed();
        settle();
        assertTrue(view(R.id.surveyStartButton).isShown());
        // This time leaving would lose an answer, so a confirmation dialog appears and the screen
        // stays open until its positive button is pressed.
        activity.onBackPressed();

        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Progress will be lost.", dialog.getContentView().getText().toString());
        assertFalse(activity.isFinishing());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSubmissionTheServerFailsStaysOnTheQuestionToRetry() throws Exception {
        signIn();
        // With no next question on the "Yes" choice, "Yes" ends the survey, so the Next click
        // submits straight from the first question.
        server.find("surveys", "s1").getAsJsonArray("questions").get(0).getAsJsonObject()
                .getAsJsonArray("choices").get(0).getAsJsonObject().remove("next_question_id");
        open("s1");
        click(R.id.surveyStartButton);
        choose("Yes");
        // The test expects this non-object entry in the responses collection to make the server
        // fail the submission; it is removed again before the retry.
        server.all("survey_responses").add(new JsonPrimitive("not a response"));
        click(R.id.surveyQuestionMultipleChoiceNextButton);
        // Waits for either outcome so that a wrongly finished screen is reported by the assertions
        // below.
        waitFor(() -> activity.isFinishing() || view(R.id.surveyQuestionMultipleChoiceNextButton).isEnabled());
        settle();

        assertFalse(activity.isFinishing());
        assertEquals("Have you used the fitness center?", ((TextView) view(R.id.surveyQuestionMultipleChoiceText)).getText().toString());
        // Index 0 is the junk entry because the collection held nothing else, so the retry starts
        // from an empty collection.
        server.all("survey_responses").remove(0);
        click(R.id.surveyQuestionMultipleChoiceNextButton);
        waitFor(() -> activity.isFinishing());
        assertEquals("yes", answer("q1").get("choice_value").getAsString());
    }

    @Test
    public void aSurveyThatCantBeLoadedShowsWhyAndLeaves() throws Exception {
        signIn();
        // No survey has id "s9", so the screen shows the server's not-found message and closes.
        open("s9");
        assertTrue(activity.isFinishing());
        assertEquals("Survey not found.", ShadowToast.getTextOfLatestToast());

        // The same junk entry makes fetching "s1" fail with the generic error instead of a
        // not-found message.
        server.all("survey_responses").add(new JsonPrimitive("not a response"));
        open("s1");
        assertTrue(activity.isFinishing());
        assertEquals("Error fetching survey. Please try again later.", ShadowToast.getTextOfLatestToast());
    }
}
