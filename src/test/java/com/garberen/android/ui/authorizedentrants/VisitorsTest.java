/*
 * Tests the two request forms, NewVisitorActivity and NewAuthorizedEntrantActivity, signed in as
 * the seed resident. A form is filled through its views and submitted through its options-menu
 * item. Each submission is then checked twice: the activity finishes and starts HomeActivity with
 * a snackbar message extra, and the server's last "visitors" row holds what was sent. The submit
 * item's enabled state reflects the form's validation, so the tests read it after each change.
 */
package com.garberen.android.ui.authorizedentrants;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.garberen.android.Application;
import com.garberen.android.ServerTest;
import com.garberen.android.ui.home.myunit.HomeActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.niido.niidomd.R;

import java.text.DateFormat;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VisitorsTest extends ServerTest {

    @Before
    public void signInFirst() throws Exception {
        signIn();
    }

    private static MenuItem submit(Activity activity) {
        // Uses the options menu the shadow recorded when the activity built it.
        return shadowOf(activity).getOptionsMenu().findItem(R.id.action_submit);
    }

    /**
     * Takes the last row of the server's visitors list as the one just created; an empty list
     * would throw.
     */
    private JsonObject lastVisitor() {
        JsonArray visitors = server.all("visitors");
        return visitors.get(visitors.size() - 1).getAsJsonObject();
    }

    /**
     * The submission answers on another thread and the activity finishes only after that, so the
     * test waits. The next started activity must then be HomeActivity, carrying the given string
     * resource as its snackbar text.
     */
    private void assertBackInMyUnitWith(Activity activity, int message) throws Exception {
        waitFor(() -> activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(activity.getString(message), next.getStringExtra("md.extras.snackbar_message"));
    }

    @Test
    public void announcingADeliveryGoesBackToMyUnit() throws Exception {
        NewVisitorActivity activity = Robolectric.buildActivity(NewVisitorActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.name_edittext)).setText("Parcel courier");
        // Clicking the delivery label marks the visitor as a delivery; the stored row also has
        // meet_in_lobby set, though only delivery was clicked.
        activity.findViewById(R.id.delivery_text).performClick();
        activity.onOptionsItemSelected(submit(activity));
        assertBackInMyUnitWith(activity, R.string.msg_visitor_request_submitted);

        JsonObject visitor = lastVisitor();
        assertEquals("Parcel courier", visitor.get("name").getAsString());
        // The user id comes from the session that signIn stored, not from the form.
        assertEquals("u1", visitor.get("user_id").getAsString());
        assertTrue(visitor.get("delivery").getAsBoolean());
        assertTrue(visitor.get("meet_in_lobby").getAsBoolean());
    }

    @Test
    public void anEmptyNameIsCaughtAndAFailureOffersRetry() throws Exception {
        NewVisitorActivity activity = Robolectric.buildActivity(NewVisitorActivity.class).setup().get();
        EditText name = activity.findViewById(R.id.name_edittext);
        // A name of only spaces counts as empty, so submit stays disabled.
        name.setText("   ");
        assertFalse(submit(activity).isEnabled());
        name.setText("Sam Lee");
        assertTrue(submit(activity).isEnabled());

        // Stopping the server makes the submission fail at the connection, which exercises the
        // failure path.
        server.stop();
        activity.onOptionsItemSelected(submit(activity));
        // The snackbar's action view exists only once the failure has been shown; its id comes
        // from the design library's snackbar layout.
        waitFor(() -> activity.findViewById(android.support.design.R.id.snackbar_action) != null);
        assertEquals("Retry", ((TextView) activity.findViewById(android.support.design.R.id.snackbar_action)).getText().toString());
        // After a failure the submit item is enabled again so the request can be resent.
        assertTrue(submit(activity).isEnabled());
    }

    @Test
    public void authorizingAnEntrantNeedsTheFieldsDatesAndTerms() throws Exception {
        NewAuthorizedEntrantActivity activity = Robolectric.buildActivity(NewAuthorizedEntrantActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.name_edittext)).setText("Alex Kim");
        ((EditText) activity.findViewById(R.id.company_edittext)).setText("Kim Plumbing");
        ((EditText) activity.findViewById(R.id.entry_dates_edittext)).setText("Mondays 9-11 am");
        // The three text fields alone are not enough while the terms checkbox is unchecked.
        assertFalse(submit(activity).isEnabled());

        activity.findViewById(R.id.view_terms_and_conditions_link).performClick();
        // The terms open in a dialog, which is read as the latest dialog Robolectric has recorded.
        Dialog terms = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) terms.findViewById(R.id.terms_and_conditions_text)).getText().toString().startsWith("Authorized entrants must check in"));
        terms.dismiss();
        ((CheckBox) activity.findViewById(R.id.terms_and_conditions_checkbox)).setChecked(true);
        // With the terms accepted, submit is enabled before any expiry date is picked.
        assertTrue(submit(activity).isEnabled());

        activity.findViewById(R.id.open_datepicker_layout).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        DatePicker datePicker = picker.getDatePicker();
        // Calendar.getInstance gives the current time, so the expected bounds are now plus one day
        // and now plus one year.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        Calendar yearAhead = Calendar.getInstance();
        yearAhead.add(Calendar.YEAR, 1);
        // A delta of one minute covers the time between the activity setting its picker bounds and
        // these calendars being built.
        assertEquals(tomorrow.getTimeInMillis(), datePicker.getMinDate(), 60000);
        assertEquals(yearAhead.getTimeInMillis(), datePicker.getMaxDate(), 60000);
        Calendar chosen = Calendar.getInstance();
        chosen.add(Calendar.DATE, 10);
        // updateDate takes the month zero-based, exactly as Calendar.MONTH returns it.
        datePicker.updateDate(chosen.get(Calendar.YEAR), chosen.get(Calendar.MONTH), chosen.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs queued main-thread work before the field is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The field shows the date in the default locale's medium format, so the expected text is
        // formatted the same way.
        assertEquals(DateFormat.getDateInstance().format(chosen.getTime()),
                ((TextView) activity.findViewById(R.id.expires_at_textview)).getText().toString());
        activity.findViewById(R.id.open_datepicker_layout).performClick();
        // Reopened after the pick, tomorrow can still be chosen.
        assertEquals(tomorrow.getTimeInMillis(), ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().getMinDate(), 60000);
        // The reopened picker is closed without a pick so the chosen date stays.
        ShadowDialog.getLatestDialog().dismiss();

        activity.onOptionsItemSelected(submit(activity));
        assertBackInMyUnitWith(activity, R.string.msg_authorized_entrant_request_submitted);
        JsonObject entrant = lastVisitor();
        assertTrue(entrant.get("authorized_entrant").getAsBoolean());
        assertEquals("Kim Plumbing", entrant.get("company").getAsString());
        assertEquals("Mondays 9-11 am", entrant.get("entry_dates").getAsString());
        Calendar expires = Calendar.getInstance();
        // expires_at is parsed with the app's server date format, and only the day of year is
        // compared, not the time of day.
        expires.setTime(Application.createServerDateFormat().parse(entrant.get("expires_at").getAsString()));
        assertEquals(chosen.get(Calendar.DAY_OF_YEAR), expires.get(Calendar.DAY_OF_YEAR));
    }
}
