/*
 * Robolectric tests for the login screen. They cover a successful sign-in, wrong credentials,
 * fields rejected before any request, a stopped server, and the dialog that points the app at
 * another API endpoint. A fresh LoginActivity is built before each test, and signIn fills both
 * fields and passes the toolbar's sign-in item to onOptionsItemSelected, as a tap would. Results
 * are read from field errors, the started intent, Application's session and CloudFivePush, and the
 * count of token records on the test servers.
 */
package com.garberen.android.ui.login;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.EditText;

import apistandin.ApiServer;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cloudfiveapp.push.CloudFivePush;
import com.garberen.android.Application;
import com.garberen.android.ServerTest;
import com.garberen.android.api.Headers;
import com.garberen.android.ui.home.myunit.HomeActivity;
import com.niido.niidomd.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends ServerTest {
    /**
     * Set again by open before each test, so no state carries over between tests.
     */
    private LoginActivity activity;
    private EditText email;
    private EditText password;

    @Before
    public void open() {
        // Unlike the other test classes, no sign-in happens first, so the screen starts without a
        // session.
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        email = activity.findViewById(R.id.email);
        password = activity.findViewById(R.id.password);
    }

    private MenuItem signIn(String emailText, String passwordText) {
        email.setText(emailText);
        password.setText(passwordText);
        // The sign-in item lives on the support action bar toolbar's menu. The item is found there
        // and handed straight to onOptionsItemSelected.
        Toolbar toolbar = activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        MenuItem item = toolbar.getMenu().findItem(R.id.action_signin);
        activity.onOptionsItemSelected(item);
        return item;
    }

    @Test
    public void signInStoresTheSessionAndOpensMyUnit() throws Exception {
        MenuItem item = signIn("resident@example.com", "password");
        // A valid form leaves the item enabled; the empty-field test shows it disabled after
        // validation fails.
        assertTrue(item.isEnabled());
        waitFor(() -> activity.isFinishing());

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // The signed-in user id is both kept as Application's current user and registered as the
        // CloudFivePush user identifier.
        assertEquals("u1", Application.getInstance().getCurrentUser().getId());
        assertEquals("u1", CloudFivePush.getUserIdentifier());
    }

    @Test
    public void wrongPasswordShowsTheCredentialsMessage() throws Exception {
        signIn("resident@example.com", "wrong");
        waitFor(() -> password.getError() != null);
        assertEquals("The email and password combination is incorrect.", password.getError().toString());
        // A refused sign-in stores no auth token.
        assertNull(Application.getInstance().getAuthToken());
    }

    @Test
    public void emptyFieldsAndAnInvalidEmailAreCaughtBeforeSending() throws Exception {
        // Comparing the token count before and after shows that local validation kept any request
        // from reaching the server.
        int tokens = server.all("tokens").size();
        MenuItem item = signIn("", "");
        assertFalse(item.isEnabled());
        assertEquals(activity.getString(R.string.error_field_required), email.getError().toString());
        assertEquals(activity.getString(R.string.error_field_required), password.getError().toString());

        // An address without '@' fails the email format check. The password error is cleared
        // because the password is now filled.
        signIn("resident.example.com", "password");
        assertEquals(activity.getString(R.string.error_invalid_email), email.getError().toString());
        assertNull(password.getError());
        assertEquals(tokens, server.all("tokens").size());
    }

    @Test
    public void unreachableServerShowsTheConnectionMessage() throws Exception {
        // With the server stopped, the request fails and the connection message appears on the
        // password field.
        server.stop();
        signIn("resident@example.com", "password");
        waitFor(() -> password.getError() != null);
        assertEquals("There was a problem connecting to the server.", password.getError().toString());
    }

    @Test
    public void endpointDialogSendsTheNextRequestToTheNewEndpoint() throws Exception {
        // A second server to receive the redirected sign-in. It is stopped in finally, so a failed
        // assertion does not leave it running.
        ApiServer other = new ApiServer().start(0);
        try {
            // Clicking this view opens the endpoint dialog, prefilled with the current base URL.
            activity.findViewById(R.id.secret_hax_view).performClick();
            MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
            EditText endpoint = dialog.getCustomView().findViewById(R.id.endpointInput);
            assertEquals(server.getBaseUrl(), endpoint.getText().toString());
            // The QA button replaces the field's text with the endpoint_hax_qa_endpoint string
            // resource.
            dialog.getCustomView().findViewById(R.id.qaButton).performClick();
            assertEquals(activity.getString(R.string.endpoint_hax_qa_endpoint), endpoint.getText().toString());

            endpoint.setText(other.getBaseUrl());
            ((EditText) dialog.getCustomView().findViewById(R.id.appNameInput)).setText("maplecourt");
            dialog.getActionButton(DialogAction.POSITIVE).performClick();
            // The app name typed in the dialog is sent as the X-Mobile-Doorman-Domain header on
            // later API requests.
            assertEquals("maplecourt", Headers.getHeaders().get("X-Mobile-Doorman-Domain"));

            int tokens = server.all("tokens").size();
            signIn("resident@example.com", "password");
            waitFor(() -> activity.isFinishing());
            // The sign-in reaches only the new server: the old one gains no token and the new one
            // gains exactly one.
            assertEquals(tokens, server.all("tokens").size());
            assertEquals(tokens + 1, other.all("tokens").size());
        } finally {
            other.stop();
        }
    }
}
