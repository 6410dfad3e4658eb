/*
 * Drives the resident's reservation screens end to end under Robolectric against the server that
 * ServerTest provides. The tests cover the list of spaces and rentables, calling staff, hourly
 * bookings from the week view, paid bookings through a purchase option, overnight stays picked
 * with date dialogs, and a members-only web page. Each test signs in with the default zone forced
 * to UTC and opens screens the way a user would, by clicking list rows and handing the captured
 * intents to freshly built activities. It then checks either the views or the records the server
 * holds. The seeded data holds three reservations, so a count of four means exactly one booking
 * went through and three means none did.
 */
package com.garberen.android.ui.reservations;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.alamkanak.weekview.WeekViewEvent;
import com.garberen.android.Application;
import com.garberen.android.ServerTest;
import com.garberen.android.model.ReservableSpace;
import com.garberen.android.ui.home.myunit.HomeActivity;
import com.garberen.android.ui.views.TimePickerFragment;
import com.google.gson.JsonObject;
import com.niido.niidomd.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static apistandin.ApiServerKt.obj;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReservationsTest extends ServerTest {
    /**
     * The default zone in force before the test, kept so restoreZone can put it back and later
     * test classes don't run in UTC.
     */
    private TimeZone zone;

    @Before
    public void signInInUtc() throws Exception {
        // The seed's reservations fall on days and hours counted in UTC.
        zone = TimeZone.getDefault();
        // Set before signIn and before any activity or Calendar is built, because
        // Calendar.getInstance and the at helper read the default zone. With UTC, at(2030, MARCH,
        // 5, 10) is 10:00 UTC, which is the "2030-03-05T10:00:00.000Z" the server later stores.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        signIn();
    }

    @After
    public void restoreZone() {
        // Runs even when a test fails, so a broken test still leaves the JVM's default zone as it
        // found it.
        TimeZone.setDefault(zone);
    }

    @Test
    public void spacesAndRentablesAreListed() throws Exception {
        // row waits for the adapter to fill, because the spaces arrive from the server after the
        // activity is set up.
        RecyclerView list = spaces().findViewById(R.id.reservablesRecycler);
        // Row 0 is a space with a maximum length and no billing icon; its three-hour maximum is
        // what the too-long refusal in the rules test runs into.
        View party = row(list, 0);
        assertEquals("Party room", text(party, R.id.rowReservableSpaceName));
        assertEquals("Seats 30, with a kitchenette.", text(party, R.id.rowReservableSpaceDescription));
        assertEquals("3 hours", text(party, R.id.rowReservableSpaceMaximumReservationTime));
        assertEquals(View.GONE, party.findViewById(R.id.rowReservableSpaceViewBillableIcon).getVisibility());

        // Row 1 has no maximum time, so that line of its row is hidden; it is also the overnight
        // space used further down.
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.rowReservableSpaceMaximumReservationTime).getVisibility());
        // Row 2 is the billable space that the paid booking test opens.
        assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.rowReservableSpaceViewBillableIcon).getVisibility());
        // Row 3 can't be booked in the app: its row shows the contact-staff text, and the select
        // icon's description says to call.
        View business = row(list, 3);
        assertEquals(View.VISIBLE, business.findViewById(R.id.rowReservableSpaceContactStaffText).getVisibility());
        assertEquals("Call staff to reserve", business.findViewById(R.id.rowReservableSpaceSelectIcon).getContentDescription());

        // Row 6 is a rentable rather than a space, with its own name and availability fields.
        View dolly = row(list, 6);
        assertEquals("Moving dolly", text(dolly, R.id.rowRentableName));
        assertEquals("1 of 2 available for rental.", text(dolly, R.id.rowRentableAvailability));
        // Eight adapter items in all, spaces and rentables together.
        assertEquals(8, list.getAdapter().getItemCount());
    }

    @Test
    public void aSpaceResidentsCantBookDialsTheStaffOrCopiesTheirNumber() throws Exception {
        ReservableSpacesActivity activity = spaces();
        View business = row(activity.findViewById(R.id.reservablesRecycler), 3);
        business.performClick();
        // On a device that can place calls, the click starts a dial intent carrying the staff
        // number instead of a booking screen.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550100100", dial.getDataString());

        // With the phone type set to none, the same click shows a toast and puts the number on the
        // clipboard instead of dialing.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        business.performClick();
        assertEquals("Phone number copied to the clipboard", ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("5550100100", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void anHourIsBookedFromTheWeekViewAndTheServerHoldsIt() throws Exception {
        ReservationActivity activity = hourly(0);
        // onMonthChange is called directly for January 2027 and returns the two seeded events of
        // this space in that month. The first, drawn in the header colour, spans midnight (11pm to
        // 1am), and the second is drawn in gray.
        List<? extends WeekViewEvent> january = activity.onMonthChange(2027, 1);
        assertEquals(2, january.size());
        assertEquals("11:00pm – 1:00am", january.get(0).getName());
        assertEquals(activity.getResources().getColor(R.color.colorHeader), january.get(0).getColor());
        assertEquals(activity.getResources().getColor(R.color.event_gray_background), january.get(1).getColor());

        // A tap at 10:00 on 5 March 2030 opens the time dialog with the end hour preset to 11, one
        // hour after the start. Moving it to 12 makes a two-hour booking, within the three-hour
        // maximum.
        TimePickerFragment picker = tap(activity, at(2030, Calendar.MARCH, 5, 10));
        assertEquals(11, hours(picker, R.id.timePickerEndHour).getValue());
        hours(picker, R.id.timePickerEndHour).setValue(12);
        confirm(picker);

        // The booking is sent asynchronously, so this polls until the seeded three reservations
        // become four.
        waitFor(() -> server.all("reservations").size() == 4);
        JsonObject booked = last("reservations");
        // The stored record names the signed-in resident and the space on row 0, with both times
        // written in UTC.
        assertEquals("u1", booked.get("user_id").getAsString());
        assertEquals("rs1", booked.get("reservable_space_id").getAsString());
        assertEquals("2030-03-05T10:00:00.000Z", booked.get("starts_at").getAsString());
        assertEquals("2030-03-05T12:00:00.000Z", booked.get("ends_at").getAsString());
        bookedGoesHome(activity);
    }

    /** A booking ends on My Unit, whose reservations card lists it, with the confirmation. */
    private static void bookedGoesHome(ReservationActivity activity) throws Exception {
        // After a successful booking the activity finishes and starts HomeActivity with the
        // confirmation in the snackbar extra.
        waitFor(activity::isFinishing);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("Reservation made", home.getStringExtra("md.extras.snackbar_message"));
    }

    @Test
    public void bookingsTheRulesForbidAreRefusedWithTheirMessagesAndNotSent() throws Exception {
        ReservationActivity activity = hourly(0);
        // Both start at 10:00 on 5 March 2030: an end of 9 comes before the start, and an end of
        // 14 makes four hours, over the three-hour maximum shown in the list.
        refused(activity, at(2030, Calendar.MARCH, 5, 10), 9, "end time is before start time");
        refused(activity, at(2030, Calendar.MARCH, 5, 10), 14, "reservation too long");
        // Built from the current time rather than a fixed date, so yesterday at 10:00 to 11:00
        // stays in the past whenever the test runs.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        yesterday.set(Calendar.HOUR_OF_DAY, 10);
        refused(activity, yesterday, 11, "start time is in the past");
        // These two dates in January 2027 are chosen against the seeded reservations so that the
        // one-a-day rule and the overlap rule each trip.
        refused(activity, at(2027, Calendar.JANUARY, 9, 10), 11, "you can't create more than one a day");
        refused(activity, at(2027, Calendar.JANUARY, 10, 17), 18, "you cannot overlap other reservations");

        // Cleared so the closed message checked below is the latest toast and not one left by the
        // refusals above.
        ShadowToast.reset();
        // 23:00 falls outside the space's open hours, so the tap is answered with a toast naming
        // the space.
        activity.onEmptyViewClicked(at(2030, Calendar.MARCH, 5, 23));
        assertEquals("Party room is closed at this hour.", ShadowToast.getTextOfLatestToast());
        // A refused booking sends nothing, so there is no request to wait for. Settling first
        // gives any request sent by mistake the time to arrive, so the count of three is
        // meaningful.
        settle();
        assertEquals(3, server.all("reservations").size());
    }

    @Test
    public void aBookingTheServerRefusesShowsItsMessage() throws Exception {
        ReservationActivity activity = hourly(0);
        // A conflicting 10:00 to 12:00 reservation for another user is inserted after the screen
        // has loaded. The tap at 11:00 then passes the screen's own checks, and the refusal comes
        // back from the server.
        server.insert("reservations", obj(new kotlin.Pair<>("user_id", "u2"), new kotlin.Pair<>("reservable_space_id", "rs1"),
                new kotlin.Pair<>("starts_at", "2030-03-05T10:00:00.000Z"), new kotlin.Pair<>("ends_at", "2030-03-05T12:00:00.000Z")));
        confirm(tap(activity, at(2030, Calendar.MARCH, 5, 11)));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("That time is already reserved.", ShadowToast.getTextOfLatestToast());
        // Four is the three seeded plus the one inserted above; the refused booking added nothing.
        assertEquals(4, server.all("reservations").size());
    }

    @Test
    public void aPaidSpaceIsBookedThroughItsPurchaseOption() throws Exception {
        // Row 2 is the billable space, so confirming the time leads to payment instead of booking
        // at once.
        ReservationActivity activity = hourly(2);
        confirm(tap(activity, at(2030, Calendar.MARCH, 5, 10)));

        // The payment options fragment is added asynchronously. The price line is polled as well
        // because it fills in only once the options have loaded.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("FRAG_TAG_RESERVATION_PAYMENT") != null);
        Fragment options = activity.getSupportFragmentManager().findFragmentByTag("FRAG_TAG_RESERVATION_PAYMENT");
        waitFor(() -> options.getView() != null && "Reservation price: $45.00".equals(text(options.getView(), R.id.purchaseOptionsCurrentlySelectedPrice)));
        // Next adds the payment bottom sheet to the options fragment's child fragment manager, not
        // the activity's.
        options.getView().findViewById(R.id.purchaseOptionsNextButton).performClick();
        waitFor(() -> options.getChildFragmentManager().findFragmentByTag("FRAG_TAG_PAYMENTS_BOTTOM_SHEET") != null);
        View sheet = options.getChildFragmentManager().findFragmentByTag("FRAG_TAG_PAYMENTS_BOTTOM_SHEET").getView();
        assertEquals("Private training", text(sheet, R.id.bsPaymentInfoLine1));
        assertEquals("Pay and Reserve", text(sheet, R.id.bsPaymentCompleteButton));
        sheet.findViewById(R.id.bsPaymentCompleteButton).performClick();

        waitFor(() -> server.all("reservations").size() == 4);
        // The paid booking stores the id of the purchase option chosen on the sheet.
        assertEquals("po3", last("reservations").get("purchase_option_id").getAsString());
        bookedGoesHome(activity);
    }

    @Test
    public void anOvernightStayIsBookedAndClosesBothScreens() throws Exception {
        ReservableSpacesActivity spaces = spaces();
        // Row 1 opens the overnight screen for a result, which is what lets the list close itself
        // once the stay is booked.
        row(spaces.findViewById(R.id.reservablesRecycler), 1).performClick();
        Intent intent = shadowOf(spaces).getNextStartedActivityForResult().intent;
        OvernightReservationActivity activity = Robolectric.buildActivity(OvernightReservationActivity.class, intent).setup().get();
        // The check-in hour is shown as 3:00 PM, and the stored start below is 15:00 UTC on the
        // chosen day.
        assertEquals("3:00 PM", ((TextView) activity.findViewById(R.id.checkinHourText)).getText().toString());

        pick(activity, R.id.startDateInput, "StartDatePicker", 2027, Calendar.FEBRUARY, 1);
        pick(activity, R.id.endDateInput, "EndDatePicker", 2027, Calendar.FEBRUARY, 3);
        assertEquals("Feb 3, 2027", ((TextView) activity.findViewById(R.id.endDateInput)).getText().toString());
        // The stay is booked from the toolbar menu, not a button.
        book(activity);

        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Your stay is booked", ShadowToast.getTextOfLatestToast());
        JsonObject stay = last("reservations");
        assertEquals("rs2", stay.get("reservable_space_id").getAsString());
        // The start is the chosen start date at the check-in hour. The end is the chosen end date
        // at 11:00, the check-out hour, which the screen is not asked to show here.
        assertEquals("2027-02-01T15:00:00.000Z", stay.get("starts_at").getAsString());
        assertEquals("2027-02-03T11:00:00.000Z", stay.get("ends_at").getAsString());

        // Handing RESULT_OK back to the list is what makes it finish too.
        shadowOf(spaces).receiveResult(intent, Activity.RESULT_OK, null);
        assertTrue(spaces.isFinishing());
    }

    @Test
    public void anOvernightStayTheServerRefusesShowsItsMessage() throws Exception {
        // space(1) takes the ReservableSpace from the list's started intent, so the overnight
        // screen can be built straight from its createIntent.
        OvernightReservationActivity activity = Robolectric.buildActivity(OvernightReservationActivity.class,
                OvernightReservationActivity.Companion.createIntent(Application.getInstance(), space(1))).setup().get();
        // Only the start date is picked; 16 January 2027 is the night the rotation test finds out
        // of range, so the server refuses the stay.
        pick(activity, R.id.startDateInput, "StartDatePicker", 2027, Calendar.JANUARY, 16);
        book(activity);

        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Some of those nights are already booked.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // Still the three seeded reservations: the refused stay was not stored.
        assertEquals(3, server.all("reservations").size());
    }

    @Test
    public void anOvernightStartSkipsBookedNightsAndTheDatesStayUsableAfterRotation() throws Exception {
        ActivityController<OvernightReservationActivity> controller = Robolectric.buildActivity(OvernightReservationActivity.class,
                OvernightReservationActivity.Companion.createIntent(Application.getInstance(), space(1))).setup();
        // opened re-taps the field until the start calendar highlights 15 January 2027, which
        // holds once the space's booked nights have been loaded into it.
        DatePickerDialog start = opened(controller.get(), R.id.startDateInput, "StartDatePicker", d -> d.isHighlighted(2027, Calendar.JANUARY, 15));
        assertTrue(start.isOutOfRange(2027, Calendar.JANUARY, 16));
        // Picking 1 February as the start is what puts it out of range for the end calendar
        // checked after rotation.
        choose(controller.get(), start, "StartDatePicker", 2027, Calendar.FEBRUARY, 1);
        pick(controller.get(), R.id.endDateInput, "EndDatePicker", 2027, Calendar.FEBRUARY, 3);

        // recreate rebuilds the activity as a configuration change would. The end calendar must
        // still bar the start date, and the end field must keep its text.
        OvernightReservationActivity rotated = controller.recreate().get();
        DatePickerDialog end = opened(rotated, R.id.endDateInput, "EndDatePicker", d -> true);
        assertTrue(end.isOutOfRange(2027, Calendar.FEBRUARY, 1));
        assertEquals("Feb 3, 2027", ((TextView) rotated.findViewById(R.id.endDateInput)).getText().toString());
    }

    @Test
    public void aMembersOnlySpaceOpensItsPageInTheWebView() throws Exception {
        ReservableSpacesActivity activity = spaces();
        // Row 4 is the members-only space; its click loads a web view fragment instead of a
        // booking screen.
        row(activity.findViewById(R.id.reservablesRecycler), 4).performClick();
        waitFor(() -> activity.findViewById(R.id.webViewFragmentWebView) != null);
        WebView page = activity.findViewById(R.id.webViewFragmentWebView);
        assertEquals("https://studio.example/membership", shadowOf(page).getLastLoadedUrl());
    }

    /**
     * Each call builds a new list activity, so every helper that opens a booking screen starts
     * from a fresh list.
     */
    private static ReservableSpacesActivity spaces() {
        return Robolectric.buildActivity(ReservableSpacesActivity.class,
                ReservableSpacesActivity.Companion.createIntent(Application.getInstance())).setup().get();
    }

    /** The hourly booking screen of the space at that row, opened from the list of spaces. */
    private static ReservationActivity hourly(int position) throws Exception {
        ReservableSpacesActivity spaces = spaces();
        row(spaces.findViewById(R.id.reservablesRecycler), position).performClick();
        // Hourly rows use a plain start, so the intent is read with getNextStartedActivity.
        // Overnight rows start for a result and are read in space() instead.
        ReservationActivity activity = Robolectric.buildActivity(ReservationActivity.class, shadowOf(spaces).getNextStartedActivity()).setup().get();
        // The week view appears only after the space's data has loaded, so tests must wait before
        // tapping it.
        waitFor(() -> activity.findViewById(R.id.week_view) != null);
        return activity;
    }

    private static ReservableSpace space(int position) throws Exception {
        ReservableSpacesActivity spaces = spaces();
        row(spaces.findViewById(R.id.reservablesRecycler), position).performClick();
        // Reads the space the row put in its overnight intent, under the same extra key the
        // overnight screen reads.
        return (ReservableSpace) shadowOf(spaces).getNextStartedActivityForResult().intent.getSerializableExtra("extra_reservable_space");
    }

    /** A tap on an empty hour of the week view, and the time dialog it opens. */
    private static TimePickerFragment tap(ReservationActivity activity, Calendar time) throws Exception {
        // Calls the week view's empty-click callback directly rather than simulating a touch at
        // screen coordinates.
        activity.onEmptyViewClicked(time);
        // The time dialog is a platform fragment tagged "dialog". Its view is awaited too, because
        // the number pickers and confirm button exist only once it is created.
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("dialog") != null
                && activity.getFragmentManager().findFragmentByTag("dialog").getView() != null);
        return (TimePickerFragment) activity.getFragmentManager().findFragmentByTag("dialog");
    }

    private static void refused(ReservationActivity activity, Calendar start, int endHour, String message) throws Exception {
        ShadowToast.reset();
        TimePickerFragment picker = tap(activity, start);
        hours(picker, R.id.timePickerEndHour).setValue(endHour);
        confirm(picker);
        // showedToast checks every toast since the reset, not just the latest, and the message
        // doubles as the failure text.
        assertTrue(message, ShadowToast.showedToast(message));
    }

    private static NumberPicker hours(TimePickerFragment picker, int id) {
        // Returns null if the dialog's view isn't created yet; callers reach it through tap, which
        // waits for that view.
        return picker.getView().findViewById(id);
    }

    private static void confirm(TimePickerFragment picker) {
        picker.getView().findViewById(R.id.timePickerConfirmButton).performClick();
    }

    /** Opens the date field's calendar, picks the day and confirms it. */
    private static void pick(OvernightReservationActivity activity, int field, String tag, int year, int month, int day) throws Exception {
        activity.findViewById(field).performClick();
        // Waits for both the fragment and its view, since choose reaches into the view for the OK
        // button.
        waitFor(() -> activity.getFragmentManager().findFragmentByTag(tag) != null
                && activity.getFragmentManager().findFragmentByTag(tag).getView() != null);
        choose(activity, (DatePickerDialog) activity.getFragmentManager().findFragmentByTag(tag), tag, year, month, day);
    }

    /** Taps the date field until its calendar opens as the test wants it, closing any other. */
    private static DatePickerDialog opened(Activity activity, int field, String tag, Predicate<DatePickerDialog> wanted) throws Exception {
        // Each poll does one step: it opens the calendar if none is shown, dismisses one that is
        // shown but not yet as wanted, or accepts it. A dismissed calendar is reopened on the next
        // poll, so its data is read again.
        waitFor(() -> {
            DatePickerDialog dialog = (DatePickerDialog) activity.getFragmentManager().findFragmentByTag(tag);
            if (dialog == null) activity.findViewById(field).performClick();
            else if (dialog.getView() != null && !wanted.test(dialog)) dialog.dismiss();
            return dialog != null && dialog.getView() != null && wanted.test(dialog);
        });
        return (DatePickerDialog) activity.getFragmentManager().findFragmentByTag(tag);
    }

    private static void choose(Activity activity, DatePickerDialog dialog, String tag, int year, int month, int day) throws Exception {
        // Selects the day as a tap on it would, then presses OK.
        dialog.onDayOfMonthSelected(year, month, day);
        dialog.getView().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        // Waits for the dialog to be removed, so a later pick with the same tag can't find this
        // old one.
        waitFor(() -> activity.getFragmentManager().findFragmentByTag(tag) == null);
    }

    private static void book(OvernightReservationActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.basicToolbar);
        // Fails here if the booking item is disabled, then triggers it as a tap on the menu would.
        assertTrue(toolbar.getMenu().findItem(R.id.menuItemBookReservation).isEnabled());
        toolbar.getMenu().performIdentifierAction(R.id.menuItemBookReservation, 0);
    }

    private static Calendar at(int year, int month, int day, int hour) {
        Calendar calendar = Calendar.getInstance();
        // clear drops the minutes, seconds and milliseconds getInstance carries from now, so
        // at(2030, MARCH, 5, 10) is exactly 10:00:00.000 in the default zone, UTC here.
        calendar.clear();
        calendar.set(year, month, day, hour, 0, 0);
        return calendar;
    }

    private static View row(RecyclerView recycler, int position) throws Exception {
        // The row must exist in the adapter before scrolling. After the scroll, the view holder is
        // polled because findViewHolderForAdapterPosition returns null until the row has been laid
        // out.
        waitFor(() -> recycler.getAdapter().getItemCount() > position);
        recycler.scrollToPosition(position);
        waitFor(() -> recycler.findViewHolderForAdapterPosition(position) != null);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private JsonObject last(String collection) {
        // The last element of the collection as the server lists it, which the tests take to be
        // the booking just made.
        return server.all(collection).get(server.all(collection).size() - 1).getAsJsonObject();
    }

    /** Gives a request that should not have been sent the time to arrive. */
    private static void settle() throws Exception {
        // A fixed deadline half a second ahead; waitFor polls until the clock passes it.
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end);
    }
}
