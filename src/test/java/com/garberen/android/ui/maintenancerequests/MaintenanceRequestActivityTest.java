/*
 * Robolectric tests for the maintenance request form: sending it, the parent and child pick-list
 * spinners, the rules that enable submit, retry after a failure, and the emergency call button.
 * Before each test the user signs in, the form is built, and its submit menu item is kept; whether
 * that item is enabled stands in for the form being valid. Spinner choices go through select,
 * which idles the main looper so the child list updates before the next step. A sent request is
 * checked on the server's maintenance_requests records and on the intent back to HomeActivity.
 */
package com.garberen.android.ui.maintenancerequests;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garberen.android.ServerTest;
import com.garberen.android.ui.home.myunit.HomeActivity;
import com.google.gson.JsonObject;
import com.niido.niidomd.R;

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
public class MaintenanceRequestActivityTest extends ServerTest {
    private MaintenanceRequestActivity activity;
    /**
     * Read from the options menu once, after setup, when the menu exists. Each test checks its
     * enabled state after changing the form.
     */
    private MenuItem submit;

    @Before
    public void open() throws Exception {
        signIn();
        activity = Robolectric.buildActivity(MaintenanceRequestActivity.class).setup().get();
        submit = shadowOf(activity).getOptionsMenu().findItem(R.id.action_submit);
    }

    /** The spinners in building order: the "Area" list, then its child "Fixture". */
    private PickListSpinner spinner(int index) {
        // Spinners sit at odd child indexes of the layout, each after another child, so index*2+1
        // gives 1 for the first spinner and 3 for the second.
        LinearLayout lists = activity.findViewById(R.id.pick_lists_layout);
        return (PickListSpinner) lists.getChildAt(index * 2 + 1);
    }

    private void select(PickListSpinner spinner, int position) throws Exception {
        spinner.setSelection(position);
        // Selection callbacks run through the main looper. Idling it lets the child spinner refill
        // before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void submitGoesBackToMyUnitAndTheServerKeepsTheRequest() throws Exception {
        ((EditText) activity.findViewById(R.id.summary_edittext)).setText("The kitchen sink leaks");
        // Area item 1 and then fixture item 1 give the "Kitchen - Sink" category checked below.
        select(spinner(0), 1);
        select(spinner(1), 1);
        ((View) activity.findViewById(R.id.allowed_to_enter_unit_switch_compat)).performClick();
        assertTrue(submit.isEnabled());
        activity.onOptionsItemSelected(submit);
        waitFor(() -> activity.isFinishing());

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Maintenance request sent", next.getStringExtra("md.extras.snackbar_message"));
        // Takes the last stored request, since the server data may already hold earlier ones.
        JsonObject request = server.all("maintenance_requests").get(server.all("maintenance_requests").size() - 1).getAsJsonObject();
        assertEquals("The kitchen sink leaks", request.get("summary").getAsString());
        assertEquals("Kitchen - Sink", request.get("category").getAsString());
        assertEquals("u1", request.get("user_id").getAsString());
        assertFalse(request.get("resident_required").getAsBoolean());
    }

    @Test
    public void choosingAnItemShowsItsSubList() throws Exception {
        // The child spinner stays disabled until a parent item with a sub-list is chosen.
        assertFalse(spinner(1).isEnabled());
        select(spinner(0), 1);
        assertTrue(spinner(1).isEnabled());
        assertEquals("Dishwasher", spinner(1).getPickListItem(2).getName());

        // Area item 3 has no sub-list, so the child spinner is disabled and holds a single entry.
        select(spinner(0), 3);
        assertFalse(spinner(1).isEnabled());
        assertEquals(1, spinner(1).getCount());
    }

    @Test
    public void summaryAndScheduleAreRequiredWhenEntryIsNotAllowed() throws Exception {
        // With entry not allowed, submit needs both a summary and schedule info. Removing the
        // summary disables it again.
        select(spinner(0), 3);
        assertFalse(submit.isEnabled());
        ((EditText) activity.findViewById(R.id.summary_edittext)).setText("No heat");
        assertFalse(submit.isEnabled());
        ((EditText) activity.findViewById(R.id.schedule_info_edittext)).setText("Weekdays after 5 pm");
        assertTrue(submit.isEnabled());
        ((EditText) activity.findViewById(R.id.summary_edittext)).setText("");
        assertFalse(submit.isEnabled());
    }

    @Test
    public void failureOffersRetry() throws Exception {
        ((EditText) activity.findViewById(R.id.summary_edittext)).setText("No heat");
        select(spinner(0), 3);
        ((View) activity.findViewById(R.id.allowed_to_enter_unit_switch_compat)).performClick();
        // Stopping the server makes the submit fail. The screen stays open, shows a Retry snackbar
        // and re-enables submit.
        server.stop();
        activity.onOptionsItemSelected(submit);
        waitFor(() -> activity.findViewById(android.support.design.R.id.snackbar_action) != null);

        assertEquals("Retry", ((TextView) activity.findViewById(android.support.design.R.id.snackbar_action)).getText().toString());
        assertTrue(submit.isEnabled());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void emergencyCallDialsOrCopiesTheNumber() {
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // A GSM phone type lets the device dial, so the button opens the dialer. With
        // PHONE_TYPE_NONE the number is copied to the clipboard and a toast confirms it.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        View call = activity.findViewById(R.id.maintenanceEmergencyPhoneButton);
        call.performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550100911", dial.getDataString());

        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        call.performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("5550100911", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.phone_number_copied_to_clipboard), ShadowToast.getTextOfLatestToast());
    }
}
