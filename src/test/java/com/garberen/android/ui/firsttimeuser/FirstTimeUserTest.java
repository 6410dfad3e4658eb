/*
 * Drives the first-time-user sign-up flow under Robolectric against the server inherited from
 * ServerTest. It covers launcher routing, the intro web page, phone lookup, the full-info request
 * form and activation-code entry. The helpers chain: enterPhone opens the phone screen and submits
 * a number, and lookUp waits for that screen to finish and returns the Intent it started. Later
 * tests pass that Intent to open for the next screen, so each step runs on the extras the server's
 * answer produced. Results are read from views, the next started activity, the snackbar text and
 * the rows the server stored.
 */
package com.garberen.android.ui.firsttimeuser;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.garberen.android.AppPreferences;
import com.garberen.android.Application;
import com.garberen.android.ServerTest;
import com.garberen.android.ui.home.myunit.HomeActivity;
import com.garberen.android.ui.login.LoginActivity;
import com.google.gson.JsonObject;
import com.niido.niidomd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirstTimeUserTest extends ServerTest {

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume, so its views and click
        // listeners exist before a test touches them.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Returns null while no snackbar view is present and the shown message otherwise, so callers
     * can use it directly as a waitFor condition.
     */
    private static String snackbar(Activity activity) {
        TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /**
     * Opens the phone screen (the intro it starts on top is taken off the queue) and enters the
     * number.
     */
    private FirstTimeUserPhoneActivity enterPhone(String phone) {
        FirstTimeUserPhoneActivity activity = open(FirstTimeUserPhoneActivity.class, null);
        // Without this pop, the intro Intent would be the first answer to the next
        // getNextStartedActivity call, and tests would read it instead of what the submit started.
        shadowOf(activity).getNextStartedActivity();
        ((EditText) activity.findViewById(R.id.phone_number)).setText(phone);
        // Validation runs on this click, and the lookup only for a valid number; callers decide
        // whether to wait for an answer.
        activity.findViewById(R.id.next_button).performClick();
        return activity;
    }

    private Intent lookUp(String phone) throws Exception {
        FirstTimeUserPhoneActivity activity = enterPhone(phone);
        // The phone screen finishes once the lookup has been answered, so waiting on isFinishing
        // keeps the next read from returning nothing.
        waitFor(() -> activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void launcherShowsTheIntroOrWithASessionMyUnit() throws Exception {
        // Resolving the launcher through the package manager checks the manifest's entry point,
        // not only the class.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(Application.getInstance().getPackageName());
        ResolveInfo launcher = Application.getInstance().getPackageManager().queryIntentActivities(main, 0).get(0);
        assertEquals(FirstTimeUserPhoneActivity.class.getName(), launcher.activityInfo.name);

        // Without a session, the phone screen puts the intro screen on top of itself.
        Activity start = open(FirstTimeUserPhoneActivity.class, null);
        assertEquals(LoginIntroActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());

        // After signIn, the same entry screen finishes itself and forwards to the home screen.
        signIn();
        Activity signedIn = open(FirstTimeUserPhoneActivity.class, null);
        assertTrue(signedIn.isFinishing());
        assertEquals(HomeActivity.class.getName(), shadowOf(signedIn).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void introLoadsItsPageSkipsAndWalksBack() {
        LoginIntroActivity activity = open(LoginIntroActivity.class, null);
        ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.loginIntroWebView));
        // The intro page URL is built on the server base URL, and the request must carry the API
        // version header.
        assertEquals(server.getBaseUrl() + "api/login_intro/redirect", web.getLastLoadedUrl());
        assertEquals("9", web.getLastAdditionalHttpHeaders().get("X-Mobile-Doorman-Api-Version"));

        // When the WebView reports history, back becomes page navigation: exactly one goBack call,
        // and the screen stays open.
        web.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // Skip ends the intro by finishing it.
        activity.findViewById(R.id.skipLoginIntroButton).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void knownPhoneGoesToTheActivationCode() throws Exception {
        // Input with parentheses, a space and a dash is still looked up; a known number leads to
        // the activation code screen with that user's id.
        Intent next = lookUp("(555) 123-4567");
        assertEquals(ActivationCodeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("u1", next.getStringExtra("userId"));
    }

    @Test
    public void unknownPhoneAsksForTheFullInfo() throws Exception {
        // The phone extra holds digits only ("555 000 0000" arrives as "5550000000"), and the
        // building list travels as a string for the form.
        Intent next = lookUp("555 000 0000");
        assertEquals(FirstTimeUserFullInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("5550000000", next.getStringExtra("com.garberen.android.extras.phone_number"));
        assertTrue(next.getStringExtra("com.garberen.android.extras.buildings").contains("Harbor View"));
    }

    @Test
    public void invalidPhoneIsCaughtAndTheShortcutsOpenTheirScreens() throws Exception {
        // Seven digits fail validation: the field shows the error and no activity is started.
        FirstTimeUserPhoneActivity activity = enterPhone("555 123");
        assertEquals("Invalid phone number", ((EditText) activity.findViewById(R.id.phone_number)).getError().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());

        ((EditText) activity.findViewById(R.id.phone_number)).setText("000-555-1234");
        // This number is not sent to the lookup; the click opens the regular login screen instead.
        activity.findViewById(R.id.next_button).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The link opens activation code entry directly, with no lookup.
        activity.findViewById(R.id.activation_code_link).performClick();
        assertEquals(ActivationCodeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void askingForAccessWaitsForManagement() throws Exception {
        // Feeding the form the Intent from a real lookup gives it the phone number and building
        // extras it reads.
        FirstTimeUserFullInfoActivity activity = open(FirstTimeUserFullInfoActivity.class, lookUp("5550000000"));
        ((EditText) activity.findViewById(R.id.first_name)).setText("Casey");
        ((EditText) activity.findViewById(R.id.last_name)).setText("Nguyen");
        ((EditText) activity.findViewById(R.id.email_address)).setText("casey@example.com");
        ((EditText) activity.findViewById(R.id.unit_number)).setText("4B");
        ((Spinner) activity.findViewById(R.id.building_spinner)).setSelection(2);
        // Spinner position 2 has to map to server building id b2, which is checked against the
        // stored request below.
        activity.findViewById(R.id.next_button).performClick();
        waitFor(() -> activity.isFinishing());

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FirstTimeUserWaitingForManagementActivity.class.getName(), next.getComponent().getClassName());
        // The request is read back by the id handed to the waiting screen, so the checks cover
        // what the server stored, not only the form.
        JsonObject request = server.find("user_requests", next.getStringExtra("userRequestId"));
        assertEquals("casey@example.com", request.get("email").getAsString());
        assertEquals("b2", request.get("building_id").getAsString());

        // Opening the waiting screen saves the request id in AppPreferences, and its contact text
        // includes a support address.
        Activity waiting = open(FirstTimeUserWaitingForManagementActivity.class, next);
        assertEquals(request.get("id").getAsString(), AppPreferences.getUserRequestId());
        assertTrue(((TextView) waiting.findViewById(R.id.contactManagerText)).getText().toString().contains("support@"));
    }

    @Test
    public void knownEmailGoesToTheActivationCodeAndEmptyFieldsAreCaught() throws Exception {
        FirstTimeUserFullInfoActivity activity = open(FirstTimeUserFullInfoActivity.class, lookUp("5550000000"));
        // Submitting the blank form flags each required field, including the spinner's selected
        // view, and the screen stays open.
        activity.findViewById(R.id.next_button).performClick();
        String required = activity.getString(R.string.error_field_required);
        assertEquals(required, ((EditText) activity.findViewById(R.id.first_name)).getError().toString());
        assertEquals(required, ((EditText) activity.findViewById(R.id.unit_number)).getError().toString());
        assertEquals(required, ((TextView) ((Spinner) activity.findViewById(R.id.building_spinner)).getSelectedView()).getError().toString());
        assertFalse(activity.isFinishing());

        ((EditText) activity.findViewById(R.id.first_name)).setText("Taylor");
        ((EditText) activity.findViewById(R.id.last_name)).setText("Brooks");
        ((EditText) activity.findViewById(R.id.email_address)).setText("taylor.b@example.com");
        ((EditText) activity.findViewById(R.id.unit_number)).setText("2C");
        ((Spinner) activity.findViewById(R.id.building_spinner)).setSelection(1);
        // An email the server already has leads to activation code with that user's id instead of
        // a new request.
        activity.findViewById(R.id.next_button).performClick();
        waitFor(() -> activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivationCodeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("u3", next.getStringExtra("userId"));
    }

    @Test
    public void rightPinStartsTheSessionAndOpensMyUnit() throws Exception {
        ActivationCodeActivity activity = open(ActivationCodeActivity.class, lookUp("5551234567"));
        ((EditText) activity.findViewById(R.id.activation_code)).setText("1234");
        activity.findViewById(R.id.next_button).performClick();
        // The screen finishes only after the server accepts the code; the current user is then u1.
        waitFor(() -> activity.isFinishing());

        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("u1", Application.getInstance().getCurrentUser().getId());
    }

    @Test
    public void wrongPinShowsTheServersMessageAndResendConfirms() throws Exception {
        ActivationCodeActivity activity = open(ActivationCodeActivity.class, lookUp("5551234567"));
        ((EditText) activity.findViewById(R.id.activation_code)).setText("9999");
        activity.findViewById(R.id.next_button).performClick();
        // The error text is the server's message, shown in a snackbar, and the rejected code
        // leaves no current user.
        waitFor(() -> snackbar(activity) != null);
        assertEquals("That activation code is incorrect.", snackbar(activity));
        assertNull(Application.getInstance().getCurrentUser());

        // Counting sent_pins before and after the click proves the resend stored exactly one new
        // PIN.
        int sent = server.all("sent_pins").size();
        activity.findViewById(R.id.resend_code_button).performClick();
        waitFor(() -> activity.getString(R.string.resend_activation_code_request_received).equals(snackbar(activity)));
        assertEquals(sent + 1, server.all("sent_pins").size());
    }
}
