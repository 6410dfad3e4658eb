/*
 * Robolectric tests for the lease renewal flow: picking a term, reading and accepting the
 * agreement, and signing on a pad. Each screen is built by itself from the intent its predecessor
 * would build. The handoff between screens is checked in two ways: through the intent each screen
 * starts, and by feeding RESULT_OK back to show the earlier screen then finishes. What the server
 * stored is read from its lease_renewal_signatures records, and asynchronous replies are awaited
 * with waitFor.
 */
package com.garberen.android.ui.leaserenewal;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garberen.android.Application;
import com.garberen.android.ServerTest;
import com.garberen.android.ui.messages.NewMessageActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.niido.niidomd.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LeaseRenewalTest extends ServerTest {

    /**
     * Every test starts signed in. The second test changes the user record and signs in again.
     */
    @Before
    public void signInFirst() throws Exception {
        signIn();
    }

    @Test
    public void choosingATermOpensItsAgreementAndAQuestionOpensAMessage() throws Exception {
        LeaseRenewalChooseTermActivity activity = Robolectric.buildActivity(LeaseRenewalChooseTermActivity.class).setup().get();
        RadioGroup group = activity.findViewById(R.id.leaseTermRadioGroup);
        // The three term options in the server data become three radio buttons, each labelled with
        // its length and monthly rent.
        assertEquals(3, group.getChildCount());
        assertEquals("12 months at $1,900 a month", ((RadioButton) group.getChildAt(0)).getText().toString());
        // Next stays disabled until a term is picked.
        assertFalse(activity.findViewById(R.id.leaseRenewalNextButton).isEnabled());

        ((RadioButton) group.getChildAt(1)).setChecked(true);
        activity.findViewById(R.id.leaseRenewalNextButton).performClick();
        Intent agreement = shadowOf(activity).getNextStartedActivity();
        assertEquals(LeaseRenewalAgreementActivity.class.getName(), agreement.getComponent().getClassName());
        // The second button maps to term id lt2. The agreement screen gets only the id.
        assertEquals("lt2", agreement.getStringExtra("extras.term_id"));

        activity.findViewById(R.id.leaseRenewalAskQuestionButton).performClick();
        // The intent started by the question button is launched for real, to check that the
        // message screen opens with the subject filled in.
        NewMessageActivity message = Robolectric.buildActivity(NewMessageActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("Question about my lease renewal", ((EditText) message.findViewById(R.id.subject_edittext)).getText().toString());

        // A RESULT_OK from the agreement screen makes the term screen finish, so the flow unwinds
        // once signing succeeds.
        shadowOf(activity).receiveResult(agreement, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void termsAreFetchedWhenTheSignedInUserHasNoneAndTheScreenClosesWhenThereAreNone() throws Exception {
        // Removes the renewal from the user record only for the sign-in and then restores it. The
        // signed-in user therefore has no terms while the server still holds them, and the screen
        // has to fetch them.
        JsonObject user = server.find("users", "u1");
        JsonElement renewal = user.remove("lease_renewal");
        signIn();
        user.add("lease_renewal", renewal);
        LeaseRenewalChooseTermActivity activity = Robolectric.buildActivity(LeaseRenewalChooseTermActivity.class).setup().get();
        RadioGroup group = activity.findViewById(R.id.leaseTermRadioGroup);
        // The fetched terms arrive asynchronously, so the test waits for all three buttons instead
        // of asserting at once.
        waitFor(() -> group.getChildCount() == 3);

        // This time the renewal stays removed, so nothing can be fetched. The screen closes with a
        // toast.
        user.remove("lease_renewal");
        signIn();
        LeaseRenewalChooseTermActivity none = Robolectric.buildActivity(LeaseRenewalChooseTermActivity.class).setup().get();
        waitFor(none::isFinishing);
        assertEquals("There is no lease renewal for you right now.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void agreementShowsTheTermsPageAndSignNeedsTheTick() throws Exception {
        LeaseRenewalAgreementActivity activity = Robolectric.buildActivity(LeaseRenewalAgreementActivity.class,
                LeaseRenewalAgreementActivity.Companion.createIntent(Application.getContext(), "lt1")).setup().get();
        WebView webView = activity.findViewById(R.id.leaseRenewalAgreementWebView);
        String url = shadowOf(webView).getLastLoadedUrl();
        Map<String, String> headers = shadowOf(webView).getLastAdditionalHttpHeaders();
        // The agreement is a server page chosen by term id and loaded with extra HTTP headers.
        assertEquals(server.getBaseUrl() + "api/lease_renewals/agreement_webview?id=lt1", url);
        // Requests the same URL with the headers the WebView sent. This shows the server accepts
        // them and renders the chosen term's text.
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        headers.forEach(page::setRequestProperty);
        // The "\\A" delimiter makes Scanner return the whole response body as one token.
        assertTrue(new Scanner(page.getInputStream()).useDelimiter("\\A").next().contains("12 months at $1,900 a month"));

        View sign = activity.findViewById(R.id.leaseRenewalAgreementSignButton);
        // Sign is enabled only once the understanding box is ticked.
        assertFalse(sign.isEnabled());
        ((CheckBox) activity.findViewById(R.id.leaseRenewalUnderstandCheckbox)).setChecked(true);
        assertTrue(sign.isEnabled());
        sign.performClick();
        Intent signature = shadowOf(activity).getNextStartedActivity();
        // The term id reaches the signature screen under "extras.term_option_id", a different key
        // from the "extras.term_id" the agreement screen receives.
        assertEquals("lt1", signature.getStringExtra("extras.term_option_id"));

        // As with the term screen, a RESULT_OK from signing makes the agreement screen finish.
        shadowOf(activity).receiveResult(signature, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signingFinalizesTheRenewal() throws Exception {
        LeaseRenewalSignatureActivity activity = signature("lt1");
        View submit = activity.findViewById(R.id.leaseRenewalSignatureSubmitButton);
        // Submit stays disabled until the pad holds a stroke.
        assertFalse(submit.isEnabled());
        sign(activity);
        assertTrue(submit.isEnabled());
        submit.performClick();

        // The submit reply comes back asynchronously. The screen then sets RESULT_OK, shows a
        // toast and finishes.
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Your signature has been sent", ShadowToast.getTextOfLatestToast());
        // Reads the first stored signature, which this test's submit is expected to have created.
        JsonObject signed = server.all("lease_renewal_signatures").get(0).getAsJsonObject();
        assertEquals("lt1", signed.get("lease_term_option_id").getAsString());
        assertTrue(signed.get("renewing").getAsBoolean());
    }

    @Test
    public void notRenewingHasItsOwnTextAndIsRecordedAsSuch() throws Exception {
        // "-1" in place of a term id is the not-renewing case. It gets its own text and is stored
        // with renewing set to false.
        LeaseRenewalSignatureActivity activity = signature("-1");
        assertEquals("Sign below to confirm that you will not renew your lease.",
                ((TextView) activity.findViewById(R.id.leaseRenewalSignatureText)).getText().toString());
        sign(activity);
        activity.findViewById(R.id.leaseRenewalSignatureSubmitButton).performClick();

        waitFor(activity::isFinishing);
        assertFalse(server.all("lease_renewal_signatures").get(0).getAsJsonObject().get("renewing").getAsBoolean());
    }

    @Test
    public void aRefusalShowsTheServersMessageAndClearingDisablesSubmit() throws Exception {
        // The server refuses term lt9 with "Please choose a lease term." That text is shown as a
        // toast and the screen stays open.
        LeaseRenewalSignatureActivity activity = signature("lt9");
        sign(activity);
        activity.findViewById(R.id.leaseRenewalSignatureSubmitButton).performClick();
        waitFor(() -> "Please choose a lease term.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());

        // Clearing the pad empties it, which disables submit again.
        activity.findViewById(R.id.leaseRenewalSignatureClearButton).performClick();
        assertFalse(activity.findViewById(R.id.leaseRenewalSignatureSubmitButton).isEnabled());
    }

    /**
     * Builds the signature screen from the same intent the agreement screen would start.
     */
    private static LeaseRenewalSignatureActivity signature(String termOptionId) {
        return Robolectric.buildActivity(LeaseRenewalSignatureActivity.class,
                LeaseRenewalSignatureActivity.Companion.createIntent(Application.getContext(), termOptionId)).setup().get();
    }

    /** Draws a stroke on the pad. */
    private static void sign(LeaseRenewalSignatureActivity activity) {
        // Sends down, move and up events with one shared downTime and rising event times. This
        // draws a single stroke from (20,20) to (90,60), which is what enables submit in the tests
        // above.
        View pad = activity.findViewById(R.id.leaseRenewalSignaturePad);
        long time = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 20, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, 90, 60, 0));
    }
}
