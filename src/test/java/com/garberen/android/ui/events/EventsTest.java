/*
 * Tests EventsActivity against the seeded event calendars and events: weekly and list calendars,
 * the details screen, RSVPs with guest or purchase options, cancelling, and the error toasts.
 * Screens load asynchronously, so the helpers at the bottom wait instead of reading at once. row
 * waits until a RecyclerView holds the expected count and has bound the position, page waits for
 * the pager's current WeekFragment view, and details waits until the shown event name matches.
 * Server state is read back through rsvp(), which finds the row for an event and user "u1".
 * Fragments are found by their tags, so these strings must match the activity's.
 */
package com.garberen.android.ui.events;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.garberen.android.Application;
import com.garberen.android.ServerTest;
import com.garberen.android.messagable.EventMessagable;
import com.garberen.android.util.GsonHolder;
import com.google.gson.JsonObject;
import com.niido.niidomd.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import apistandin.ApiServerKt;

import static apistandin.ApiServerKt.obj;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EventsTest extends ServerTest {

    @Before
    public void signInFirst() throws Exception {
        signIn();
    }

    @Test
    public void aWeeklyCalendarShowsTheFeaturedEventAndPagesThroughTheWeeks() throws Exception {
        // In the seed, calendar "ec1" shows the weekly view; the featured card and the week pager
        // appear only once its data arrives.
        EventsActivity activity = open("ec1");
        waitFor(() -> activity.findViewById(R.id.featuredEventView) != null
                && activity.findViewById(R.id.featuredEventView).getVisibility() == View.VISIBLE);
        assertEquals("Rooftop yoga", text(activity.findViewById(R.id.featuredEventView), R.id.featuredEventNameText));
        assertEquals("This Saturday", text(activity.findViewById(R.id.featuredEventView), R.id.featuredEventTimeLocationText));

        waitFor(() -> activity.findViewById(R.id.weeklyEventsWeekViewPager) != null);
        ViewPager pager = activity.findViewById(R.id.weeklyEventsWeekViewPager);
        // Two week pages are expected, and page waits for the current page's fragment view.
        View week = page(pager, 2);
        assertEquals("Jan 4 - Jan 10", text(week, R.id.weekHeaderText));
        // Row 0 of two events in this week.
        assertEquals("Game night", text(row(week.findViewById(R.id.weekEventsRecycler), 0, 2), R.id.eventNameText));
        // On the first week there is no earlier page, so the left chevron is invisible.
        assertEquals(View.INVISIBLE, week.findViewById(R.id.weekChevronLeft).getVisibility());

        // The right chevron moves the pager one page; the current item is waited for before the
        // new page is read.
        week.findViewById(R.id.weekChevronRight).performClick();
        waitFor(() -> pager.getCurrentItem() == 1);
        View next = page(pager, 2);
        assertEquals("Jan 11 - Jan 17", text(next, R.id.weekHeaderText));
        View wine = row(next.findViewById(R.id.weekEventsRecycler), 0, 1);
        assertEquals("Wine tasting", text(wine, R.id.eventNameText));
        assertEquals("Lobby", text(wine, R.id.eventLocationText));
        // On the last of the two weeks the right chevron is hidden as well.
        assertEquals(View.INVISIBLE, next.findViewById(R.id.weekChevronRight).getVisibility());
    }

    @Test
    public void aPlainCalendarListsItsEventsAndAnEventShowsItsDetails() throws Exception {
        EventsActivity activity = open("ec2");
        // "ec2" is a plain list with three rows, and position 0 is waited for until it is bound.
        View spin = row(activity, 0, 3);
        assertEquals("Spin class", text(spin, R.id.eventNameText));
        assertEquals("Mon 6:30 PM", text(spin, R.id.eventTimeText));
        // The billable icon is shown for this event, which the details below also mark as
        // requiring payment.
        assertEquals(View.VISIBLE, spin.findViewById(R.id.eventBillableIcon).getVisibility());

        spin.performClick();
        View details = details(activity, "Spin class");
        assertEquals("8 spots left", text(details, R.id.eventDetailsSpotsLeft));
        assertEquals("Monday, January 11", text(details, R.id.eventDetailsDateDisplay));
        assertEquals("6:30 PM - 7:15 PM", text(details, R.id.eventDetailsTimeDisplay));
        assertEquals("Fitness center", text(details, R.id.eventDetailsLocation));
        assertEquals("Instructor: Morgan Lee", text(details, R.id.eventDetailsInstructor));
        assertEquals("45 minutes of indoor cycling.", text(details, R.id.eventDetailsDescriptionText));
        assertEquals(View.VISIBLE, details.findViewById(R.id.eventDetailsPaymentRequiredText).getVisibility());
        // This event has no contact text, so the view is gone rather than empty.
        assertEquals(View.GONE, details.findViewById(R.id.eventDetailsContactDescriptionText).getVisibility());
    }

    @Test
    @Config(qualifiers = "h2000dp")
    public void aListCalendarWithAFeaturedEventKeepsItsRowsAfterAnRsvp() throws Exception {
        // Turns the seed calendar into a list, so the featured card and the three events share one
        // list: the card at 0 and the events at 1 to 3.
        server.find("event_calendars", "ec1").addProperty("weekly_view", false);
        EventsActivity activity = open("ec1");
        // Position 2 of 4 is the second event after the featured card.
        row(activity, 2, 4).performClick();
        details(activity, "Rooftop yoga");
        activity.findViewById(R.id.eventDetailsRsvpButton).performClick();
        waitFor(() -> activity.findViewById(R.id.eventDetailsCancelButton).getVisibility() == View.VISIBLE);
        // Closes the dialog shown after the RSVP before going back.
        ShadowDialog.getLatestDialog().dismiss();
        activity.onBackPressed();

        RecyclerView list = activity.findViewById(R.id.eventsListRecycler);
        // After the RSVP the list must still hold the featured card and all three events in order.
        assertEquals("Rooftop yoga", text(row(list, 0, 4), R.id.featuredEventNameText));
        String[] events = {"Game night", "Rooftop yoga", "Wine tasting"};
        for (int i = 0; i < events.length; i++) assertEquals(events[i], text(row(list, i + 1, 4), R.id.eventNameText));
    }

    @Test
    public void aMessagesEventCardOpensItsEventDirectly() throws Exception {
        // Opened from a message card, the activity goes straight to the details; the last
        // assertion checks that the weekly list fragment was never added.
        EventsActivity activity = openEvent("ev1", "Rooftop yoga");
        View details = activity.findViewById(android.R.id.content);
        assertEquals("Questions? Ask the front desk.", text(details, R.id.eventDetailsContactDescriptionText));
        assertEquals("11 spots left", text(details, R.id.eventDetailsSpotsLeft));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("FRAG_TAG_WEEKLY_EVENTS_LIST"));
    }

    @Test
    public void aMessageNamingAMissingEventOpensTheCalendar() throws Exception {
        // "ev9" is not among the seed events, so the activity falls back to the card's calendar
        // "ec2".
        EventMessagable card = GsonHolder.get().fromJson("{\"id\": \"ev9\", \"event_calendar_id\": \"ec2\"}", EventMessagable.class);
        EventsActivity activity = Robolectric.buildActivity(EventsActivity.class,
                EventsActivity.Companion.createMessageIntent(Application.getInstance(), card)).setup().get();
        assertEquals("Spin class", text(row(activity, 0, 3), R.id.eventNameText));
    }

    @Test
    public void rsvpWithGuestsSendsTheChosenOptionAndShowsTheEventAsReserved() throws Exception {
        EventsActivity activity = openEvent("ev3", "Wine tasting");
        activity.findViewById(R.id.eventDetailsRsvpButton).performClick();
        // The details fragment owns the guest sheet, so the sheet is looked up in that fragment's
        // child fragment manager.
        EventDetailsFragment fragment = (EventDetailsFragment) activity.getSupportFragmentManager().findFragmentByTag("FRAG_TAG_EVENT_DETAILS");
        waitFor(() -> fragment.getChildFragmentManager().findFragmentByTag("guest_options_dialog") != null);
        GuestOptionsSheet sheet = (GuestOptionsSheet) fragment.getChildFragmentManager().findFragmentByTag("guest_options_dialog");
        ViewGroup options = sheet.getView().findViewById(R.id.bsGuestOptionsList);
        // Three guest options are offered; index 1 reads "Me and 1 guest" and is sent as
        // guest_option_id "1".
        assertEquals(3, options.getChildCount());
        assertEquals("Me and 1 guest", ((TextView) options.getChildAt(1)).getText().toString());
        options.getChildAt(1).performClick();

        waitFor(() -> activity.findViewById(R.id.eventDetailsCancelButton).getVisibility() == View.VISIBLE);
        JsonObject rsvp = rsvp("ev3");
        assertEquals("1", rsvp.get("guest_option_id").getAsString());
        assertEquals(View.GONE, activity.findViewById(R.id.eventDetailsRsvpButton).getVisibility());
        assertEquals("You're in!", ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
        // After the reservation the back stack holds a single entry; the sheet adds none.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void aPaidEventIsRsvpedWithTheChosenPurchaseOption() throws Exception {
        EventsActivity activity = open("ec2");
        row(activity, 0, 3).performClick();
        details(activity, "Spin class");
        activity.findViewById(R.id.eventDetailsRsvpButton).performClick();
        // For a paid event the RSVP button opens the purchase options instead of reserving at
        // once.
        waitFor(() -> activity.findViewById(R.id.purchaseOptionsSpinner) != null);
        Spinner spinner = activity.findViewById(R.id.purchaseOptionsSpinner);
        // Selecting position 1 changes the price line, and the wait confirms the selection was
        // handled.
        spinner.setSelection(1);
        waitFor(() -> "Event price: $80.00".equals(text(activity.findViewById(android.R.id.content), R.id.purchaseOptionsCurrentlySelectedPrice)));
        activity.findViewById(R.id.purchaseOptionsNextButton).performClick();

        // Payment runs in the fragment tagged FRAG_TAG_EVENT_PAYMENT, whose child sheet shows the
        // chosen option and the saved payment method.
        Fragment options = activity.getSupportFragmentManager().findFragmentByTag("FRAG_TAG_EVENT_PAYMENT");
        waitFor(() -> options.getChildFragmentManager().findFragmentByTag("FRAG_TAG_PAYMENTS_BOTTOM_SHEET") != null);
        View sheet = options.getChildFragmentManager().findFragmentByTag("FRAG_TAG_PAYMENTS_BOTTOM_SHEET").getView();
        assertEquals("Purchase 5-class pack", text(sheet, R.id.bsPaymentTitle));
        assertEquals("Instructor: Morgan Lee", text(sheet, R.id.bsPaymentInfoLine3));
        assertEquals("Visa ending 4242", text(sheet, R.id.bsPaymentMethod));
        assertEquals("Pay and RSVP", text(sheet, R.id.bsPaymentCompleteButton));
        sheet.findViewById(R.id.bsPaymentCompleteButton).performClick();

        // Once paid, the payment fragment is removed and the back stack is left at two entries.
        waitFor(() -> !options.isAdded());
        assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());
        // The stored RSVP carries "po2", the option picked at position 1.
        assertEquals("po2", rsvp("ev4").get("purchase_option_id").getAsString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.eventDetailsCancelButton).getVisibility());
    }

    @Test
    public void aPaymentScreenOpenOnRotationIsClosedBackToTheEvent() throws Exception {
        // The controller is kept so that the activity can be recreated, as on rotation.
        ActivityController<EventsActivity> controller = Robolectric.buildActivity(EventsActivity.class,
                EventsActivity.Companion.createIntent(Application.getInstance(), "ec2")).setup();
        row(controller.get(), 0, 3).performClick();
        details(controller.get(), "Spin class");
        controller.get().findViewById(R.id.eventDetailsRsvpButton).performClick();
        waitFor(() -> controller.get().findViewById(R.id.purchaseOptionsSpinner) != null);

        // recreate destroys the activity and builds a new one from its saved state.
        EventsActivity rotated = controller.recreate().get();
        // The payment fragment is not brought back; the stack settles at two entries and the event
        // details show again.
        waitFor(() -> rotated.getSupportFragmentManager().getBackStackEntryCount() == 2);
        assertNull(rotated.getSupportFragmentManager().findFragmentByTag("FRAG_TAG_EVENT_PAYMENT"));
        details(rotated, "Spin class");
    }

    @Test
    public void cancellingAnRsvpAfterConfirmingRemovesItFromTheServer() throws Exception {
        EventsActivity activity = openEvent("ev1", "Rooftop yoga");
        activity.findViewById(R.id.eventDetailsRsvpButton).performClick();
        waitFor(() -> activity.findViewById(R.id.eventDetailsCancelButton).getVisibility() == View.VISIBLE);
        // A free event without guest options stores no guest_option_id.
        assertNull(rsvp("ev1").get("guest_option_id"));

        activity.findViewById(R.id.eventDetailsCancelButton).performClick();
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Cancel your RSVP for this event?", confirm.getContentView().getText().toString());
        // Confirming sends the cancellation, and the RSVP button returns once it succeeds.
        confirm.getActionButton(DialogAction.POSITIVE).performClick();

        waitFor(() -> activity.findViewById(R.id.eventDetailsRsvpButton).getVisibility() == View.VISIBLE);
        // rsvp returns null when no row matches, so this proves the row was deleted.
        assertNull(rsvp("ev1"));
    }

    @Test
    public void anRsvpTheServerRefusesShowsItsMessage() throws Exception {
        EventsActivity activity = openEvent("ev1", "Rooftop yoga");
        // The RSVP is inserted after the page loaded, so the page still offers RSVP and the server
        // refuses it as a duplicate.
        server.insert("rsvps", obj(new kotlin.Pair<>("event_id", "ev1"), new kotlin.Pair<>("user_id", "u1")));
        activity.findViewById(R.id.eventDetailsRsvpButton).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The server's message is shown as a toast, and the RSVP button stays visible.
        assertEquals("You have already RSVPed to Rooftop yoga.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.eventDetailsRsvpButton).getVisibility());
    }

    @Test
    public void anUnknownCalendarShowsTheServersMessage() throws Exception {
        // "ec9" is not a seeded calendar, so the server's not-found message reaches a toast.
        open("ec9");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Event calendar not found.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addToCalendarOpensTheCalendarWithTitlePlaceAndTimes() throws Exception {
        // The RSVP is inserted before opening, so the details load with the user already reserved,
        // which is when Add to calendar is shown.
        server.insert("rsvps", obj(new kotlin.Pair<>("event_id", "ev2"), new kotlin.Pair<>("user_id", "u1")));
        EventsActivity activity = openEvent("ev2", "Game night");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.eventDetailsAddToCalendarButton).getVisibility());
        activity.findViewById(R.id.eventDetailsAddToCalendarButton).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        // ACTION_EDIT with the calendar event item type opens a calendar app's new-event form,
        // filled from CalendarContract's extras.
        assertEquals(Intent.ACTION_EDIT, intent.getAction());
        assertEquals("vnd.android.cursor.item/event", intent.getType());
        assertEquals("Game night", intent.getStringExtra("title"));
        assertEquals("Lounge", intent.getStringExtra("eventLocation"));
        // Both times are epoch milliseconds; the end minus the begin is 10800000, which is three
        // hours.
        assertEquals(1799366400000L, intent.getLongExtra("beginTime", 0));
        assertEquals(1799377200000L, intent.getLongExtra("endTime", 0));
    }

    @Test
    public void aMembersOnlyEventOpensItsPageInTheWebView() throws Exception {
        EventsActivity activity = open("ec2");
        // Tapping row 1 of "ec2" opens a web page instead of the details.
        row(activity, 1, 3).performClick();
        waitFor(() -> activity.findViewById(R.id.webViewFragmentWebView) != null);
        WebView page = activity.findViewById(R.id.webViewFragmentWebView);
        assertEquals("https://studio.example/membership", shadowOf(page).getLastLoadedUrl());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("FRAG_TAG_EVENT_DETAILS"));
    }

    /**
     * Opens the calendar by id through the activity's own intent builder.
     */
    private static EventsActivity open(String calendarId) {
        return Robolectric.buildActivity(EventsActivity.class,
                EventsActivity.Companion.createIntent(Application.getInstance(), calendarId)).setup().get();
    }

    /** The event's page, opened directly as a message's event card does. */
    private static EventsActivity openEvent(String eventId, String name) throws Exception {
        // Builds the card from JSON as a message would carry it; the calendar id is fixed to
        // "ec1", so callers pass events of that calendar.
        EventMessagable card = GsonHolder.get().fromJson("{\"id\": \"" + eventId + "\", \"event_calendar_id\": \"ec1\"}", EventMessagable.class);
        EventsActivity activity = Robolectric.buildActivity(EventsActivity.class,
                EventsActivity.Companion.createMessageIntent(Application.getInstance(), card)).setup().get();
        // Returns only once the details show the expected name.
        details(activity, name);
        return activity;
    }

    private static View details(EventsActivity activity, String name) throws Exception {
        View content = activity.findViewById(android.R.id.content);
        // Matching the name, and not only the view, avoids reading the details of an event that
        // was shown earlier.
        waitFor(() -> content.findViewById(R.id.eventDetailsName) != null && name.equals(text(content, R.id.eventDetailsName)));
        return content;
    }

    /** The current page of the week pager, once its events are listed. */
    private static View page(ViewPager pager, int pages) throws Exception {
        // instantiateItem is called for the current position to reach its WeekFragment; the wait
        // ends once the adapter has the expected page count and that fragment has a view.
        waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == pages
                && ((WeekFragment) ((EventWeekPagerAdapter) pager.getAdapter()).instantiateItem(pager, pager.getCurrentItem())).getView() != null);
        return ((WeekFragment) ((EventWeekPagerAdapter) pager.getAdapter()).instantiateItem(pager, pager.getCurrentItem())).getView();
    }

    /** A row of the calendar's list, once the list fragment is shown with its events. */
    private static View row(EventsActivity activity, int position, int count) throws Exception {
        // The list fragment may not be attached when the activity opens, so its RecyclerView is
        // waited for first.
        waitFor(() -> activity.findViewById(R.id.eventsListRecycler) != null);
        return row((RecyclerView) activity.findViewById(R.id.eventsListRecycler), position, count);
    }

    private static View row(RecyclerView recycler, int position, int count) throws Exception {
        // Waits for both the item count and the bound holder; a holder exists only for rows that
        // are laid out, which is why the list test sets its screen height.
        waitFor(() -> recycler.getAdapter().getItemCount() == count && recycler.findViewHolderForAdapterPosition(position) != null);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        // Throws ClassCastException if the view is not a TextView and NullPointerException if the
        // id is not found.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private JsonObject rsvp(String eventId) {
        // objects turns the server's array into JsonObjects; the first row matching the event and
        // user "u1" is returned, or null when there is none.
        for (JsonObject rsvp : ApiServerKt.objects(server.all("rsvps"))) {
            if (eventId.equals(rsvp.get("event_id").getAsString()) && "u1".equals(rsvp.get("user_id").getAsString())) return rsvp;
        }
        return null;
    }
}
