/*
 * Tests the My Unit home screen against a fixture server: the cards built from the user's data,
 * row actions confirmed through dialogs, maintenance review cards, the screens that cards and the
 * drawer open, rent payment routing and the unread badge. Each test edits fixture records before
 * signIn or before a pause and resume, which the tests use to make the screen load again, then
 * waits for the change to show. The helpers find cards by title across the active and inactive
 * sections, review cards by tag and summary, and rows within a card. next() consumes started
 * intents one at a time, so the order of clicks and checks must match.
 */
package com.garberen.android.ui.home.myunit;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.cloudfiveapp.push.CloudFivePush;
import com.afollestad.materialdialogs.MaterialDialog;
import com.garberen.android.Application;
import com.garberen.android.ServerTest;
import com.garberen.android.model.MessageThread;
import com.garberen.android.ui.authorizedentrants.NewAuthorizedEntrantActivity;
import com.garberen.android.ui.authorizedentrants.NewVisitorActivity;
import com.garberen.android.ui.home.ActionsInfoActivity;
import com.garberen.android.ui.home.bulletin.BulletinActivity;
import com.garberen.android.ui.home.deals.MarketActivity;
import com.garberen.android.ui.home.iwantto.IWantToActivity;
import com.garberen.android.ui.home.messages.MessagesActivity;
import com.garberen.android.ui.home.settings.SettingsActivity;
import com.garberen.android.ui.leaserenewal.LeaseRenewalChooseTermActivity;
import com.garberen.android.ui.maintenancerequests.MaintenanceRequestActivity;
import com.garberen.android.ui.messages.MessageThreadActivity;
import com.garberen.android.ui.moveinreport.MoveInReportRoomActivity;
import com.garberen.android.ui.payments.ClickPayActivity;
import com.garberen.android.ui.reservations.ReservableSpacesActivity;
import com.garberen.android.ui.survey.SurveyActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;
import com.niido.niidomd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static apistandin.ApiServerKt.obj;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest extends ServerTest {

    @Test
    public void myUnitShowsTheCardsOfTheUsersDataAndEmptyCardsBelowThem() throws Exception {
        signIn();
        // The controller is kept so the test can pause and resume the same activity later.
        ActivityController<HomeActivity> controller = home();
        HomeActivity home = controller.get();
        assertEquals("Resident survey 2027", text(home.findViewById(R.id.surveyCardName)));
        assertEquals("Please choose your renewal option by 2/1.", text(home.findViewById(R.id.leaseRenewalDueBy)));
        assertEquals("Hallway light is out", text(home.findViewById(R.id.maintenanceReviewCardSummary)));
        // Rent, Guests, Authorized Entrants and Packages are checked on their first row;
        // Maintenance Requests is checked on row 1.
        assertEquals("Due Jan 1, 2027", rowText(card(home, "Rent"), 0, R.id.myUnitCardRowTitle));
        assertEquals("Alex Morgan", rowText(card(home, "Guests"), 0, R.id.myUnitCardRowTitle));
        assertEquals("Pat Lee (Sparkle Cleaning)", rowText(card(home, "Authorized Entrants"), 0, R.id.myUnitCardRowTitle));
        assertEquals(2, rows(card(home, "Reservations")).getChildCount());
        assertEquals("open", rowText(card(home, "Maintenance Requests"), 1, R.id.myUnitCardRowStatus));
        assertEquals("UPS", rowText(card(home, "Packages"), 0, R.id.myUnitCardRowTitle));
        assertEquals(View.GONE, home.findViewById(R.id.singleBuildingTileView).getVisibility());
        // Six building tiles fill the recycler, so the single-tile view is hidden.
        assertEquals(6, home.<RecyclerView>findViewById(R.id.buildingTilesRecycler).getAdapter().getItemCount());

        // Marking every package picked up should move the Packages card from the active section to
        // the inactive one.
        server.all("packages").forEach(p -> p.getAsJsonObject().addProperty("picked_up_at", "2026-12-18T12:00:00.000Z"));
        // The pause and resume makes the screen load again; the wait below covers the answer
        // arriving asynchronously.
        controller.pause().resume();
        waitFor(() -> section(home, R.id.inactiveCardsLayout).contains("Packages"));
        assertFalse(section(home, R.id.activeCardsLayout).contains("Packages"));
    }

    @Test
    public void removingAGuestArchivesItAfterTheConfirmDialog() throws Exception {
        signIn();
        // v1 is the visitor behind the first Guests row; removeFirstRow checks it is archived on
        // the server.
        removeFirstRow(card(home().get(), "Guests"), "v1", "Guest removed");
    }

    @Test
    public void removingAnAuthorizedEntrantArchivesItAfterTheConfirmDialog() throws Exception {
        signIn();
        removeFirstRow(card(home().get(), "Authorized Entrants"), "v4", "Authorized entrant removed");
    }

    @Test
    public void aReservationGoesToTheCalendarOrIsCancelled() throws Exception {
        signIn();
        HomeActivity home = home().get();
        LinearLayout rows = rows(card(home, "Reservations"));
        // Option 0 of the row's dialog adds the reservation to the calendar.
        chooseOption(rows.getChildAt(0), 0);
        Intent calendar = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, calendar.getAction());
        // The extras are epoch milliseconds, so the expected values are parsed with the app's
        // server date format rather than written out.
        assertEquals(Application.getServerDateFormat().parse("2027-01-09T23:00:00.000Z").getTime(), calendar.getLongExtra("beginTime", 0));
        assertEquals(Application.getServerDateFormat().parse("2027-01-10T01:00:00.000Z").getTime(), calendar.getLongExtra("endTime", 0));

        // Option 1 cancels the reservation; the same row layout is then watched, so the card must
        // drop the row in place for the count to fall from 2 to 1.
        chooseOption(rows.getChildAt(0), 1);
        waitFor(() -> rows.getChildCount() == 1);
        assertNull(server.find("reservations", "r1"));
        assertEquals("Reservation cancelled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFinishedRequestIsRatedOrDismissedAndItsCardGoes() throws Exception {
        // A second finished request, mr9, is inserted before signIn so the user starts with two
        // review cards: the existing one and this one.
        server.insert("maintenance_requests", obj(new kotlin.Pair<>("id", "mr9"), new kotlin.Pair<>("user_id", "u1"),
                new kotlin.Pair<>("summary", "Door sticks"), new kotlin.Pair<>("status", "closed"),
                new kotlin.Pair<>("created_at", "2026-12-01T10:00:00.000Z"), new kotlin.Pair<>("completed_at", "2026-12-04T10:00:00.000Z")));
        signIn();
        HomeActivity home = home().get();
        LinearLayout active = home.findViewById(R.id.activeCardsLayout);
        View hallway = review(home, "Hallway light is out");
        ((RatingBar) hallway.findViewById(R.id.maintenanceReviewCardRatingBar)).setRating(4);
        ((EditText) hallway.findViewById(R.id.maintenanceReviewCardAdditionalFeedbackInput)).setText("Quick fix, thanks");
        // Submitting sends the rating and comment; the wait ends when the card is removed from its
        // parent.
        hallway.findViewById(R.id.maintenanceReviewCardSubmitButton).performClick();
        waitFor(() -> hallway.getParent() == null);
        // The server record for the hallway card, mr2, must now hold the typed rating and comment.
        assertEquals(4, server.find("maintenance_requests", "mr2").get("review_rating").getAsInt());
        assertEquals("Quick fix, thanks", server.find("maintenance_requests", "mr2").get("review_comments").getAsString());
        assertEquals("Thanks for your review!", ShadowToast.getTextOfLatestToast());

        View door = review(home, "Door sticks");
        // Dismissing the other card marks mr9 dismissed without a rating.
        door.findViewById(R.id.maintenanceReviewCardDismissButton).performClick();
        waitFor(() -> door.getParent() == null);
        assertTrue(server.find("maintenance_requests", "mr9").get("review_dismissed").getAsBoolean());
        // With both reviews handled, the current user has no pending maintenance reviews left.
        assertTrue(Application.getInstance().getCurrentUser().getMaintenanceReviews().isEmpty());
        assertEquals(-1, active.indexOfChild(door));
    }

    @Test
    public void aReviewTheServerRefusesStaysWithRetryAndTypedInputSurvivesARefresh() throws Exception {
        signIn();
        ActivityController<HomeActivity> controller = home();
        HomeActivity home = controller.get();
        View card = review(home, "Hallway light is out");
        ((RatingBar) card.findViewById(R.id.maintenanceReviewCardRatingBar)).setRating(2);
        ((EditText) card.findViewById(R.id.maintenanceReviewCardAdditionalFeedbackInput)).setText("Took a week");

        // A new package is inserted so the refresh has a visible effect; three Packages rows show
        // the reload has landed.
        server.insert("packages", obj(new kotlin.Pair<>("user_id", "u1"), new kotlin.Pair<>("vendor", "DHL"),
                new kotlin.Pair<>("arrived_at", "2026-12-18T13:00:00.000Z")));
        controller.pause().resume();
        waitFor(() -> rows(card(home, "Packages")).getChildCount() == 3);
        // The review card is looked up again, since the refresh may have replaced the view; the
        // rating and text typed before must still be on it.
        View refreshed = review(home, "Hallway light is out");
        assertEquals(2f, ((RatingBar) refreshed.findViewById(R.id.maintenanceReviewCardRatingBar)).getRating(), 0f);
        assertEquals("Took a week", text(refreshed.findViewById(R.id.maintenanceReviewCardAdditionalFeedbackInput)));

        // The server now treats mr2 as no longer waiting for a review, so the submit below is
        // refused.
        server.find("maintenance_requests", "mr2").addProperty("review_dismissed", true);
        refreshed.findViewById(R.id.maintenanceReviewCardSubmitButton).performClick();
        assertEquals("This request is not waiting for a review.", snackbar(home));
        assertEquals("Retry", text(home.findViewById(android.support.design.R.id.snackbar_action)));
        // A refused submit leaves the card attached and offers Retry instead of removing it.
        assertNotNull(refreshed.getParent());
    }

    @Test
    public void theCardsOpenTheirScreens() throws Exception {
        signIn();
        HomeActivity home = home().get();
        home.findViewById(R.id.surveyCardStartButton).performClick();
        // The survey card passes the survey's id as an extra to SurveyActivity.
        assertEquals("s1", next(home, SurveyActivity.class).getStringExtra("com.garberen.android.extras.survey_id"));
        home.findViewById(R.id.leaseRenewalDetailsButton).performClick();
        next(home, LeaseRenewalChooseTermActivity.class);

        LinearLayout requests = rows(card(home, "Maintenance Requests"));
        // Row 1 opens its thread on the server by message id.
        requests.getChildAt(1).performClick();
        assertEquals("m40", next(home, MessageThreadActivity.class).getStringExtra("messageId"));
        // Row 0 has no server thread, so a local MessageThread for request mr3 is built and passed
        // as a serialized extra, with reply enabled.
        requests.getChildAt(0).performClick();
        MessageThread local = (MessageThread) next(home, MessageThreadActivity.class).getSerializableExtra("messageThread");
        assertEquals("mr3", local.getMessagable().getMessagableId());
        assertTrue(local.getCanReply());

        // forms and cards are paired by index: each card's add button starts the matching form.
        Class<?>[] forms = {NewVisitorActivity.class, NewAuthorizedEntrantActivity.class, ReservableSpacesActivity.class, MaintenanceRequestActivity.class};
        String[] cards = {"Guests", "Authorized Entrants", "Reservations", "Maintenance Requests"};
        for (int i = 0; i < forms.length; i++) {
            card(home, cards[i]).findViewById(R.id.myUnitCardAddButton).performClick();
            next(home, forms[i]);
        }
        // Packages can't be added by the user, so its add button is hidden.
        assertEquals(View.GONE, card(home, "Packages").findViewById(R.id.myUnitCardAddButton).getVisibility());

        home.findViewById(R.id.moveInReportStartButton).performClick();
        // The move-in report start is asynchronous, so the test waits with
        // peekNextStartedActivity, which leaves the intent queued for next() to consume.
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        next(home, MoveInReportRoomActivity.class);
        // Starting the report saves profile mir1 on the Application.
        assertEquals("mir1", Application.getInstance().getSavedProfile().getId());
    }

    @Test
    public void rentOpensThePaymentPortalOrElseThePaymentPage() throws Exception {
        signIn();
        String portal = "https://payments.example/maple-court";
        // Without a registered browser the portal intent can't resolve;
        // withoutABrowserThePortalUrlIsOfferedForCopying shows what happens then.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(portal)), browser);
        HomeActivity home = home().get();
        card(home, "Rent").findViewById(R.id.myUnitCardAddButton).performClick();
        assertEquals(portal, shadowOf(home).getNextStartedActivity().getDataString());

        // Removing "payments_portal" from the server record affects only a user loaded after the
        // edit.
        JsonArray features = server.find("users", "u1").getAsJsonArray("features");
        features.remove(new JsonPrimitive("payments_portal"));
        HomeActivity again = home().get();
        // The new home's load replaces the current user; the wait ensures the Rent click sees the
        // user without the feature.
        waitFor(() -> !Application.getInstance().getCurrentUser().hasFeature("payments_portal"));
        card(again, "Rent").findViewById(R.id.myUnitCardAddButton).performClick();
        // Without the portal feature, Rent opens ClickPayActivity with the user's redirect URL as
        // an extra.
        assertEquals(Application.getInstance().getCurrentUser().getClickpayRedirectUrl(),
                next(again, ClickPayActivity.class).getStringExtra("com.garberen.android.extras.redirect_url"));
    }

    @Test
    public void rentWithABlankPortalUrlOpensThePaymentPage() throws Exception {
        // A blank portal URL on the building is set before signIn, and Rent must then fall back to
        // the payment page.
        server.find("buildings", "b1").addProperty("payment_portal_url", "");
        signIn();
        HomeActivity home = home().get();
        card(home, "Rent").findViewById(R.id.myUnitCardAddButton).performClick();
        next(home, ClickPayActivity.class);
    }

    @Test
    public void withoutABrowserThePortalUrlIsOfferedForCopying() throws Exception {
        signIn();
        HomeActivity home = home().get();
        card(home, "Rent").findViewById(R.id.myUnitCardAddButton).performClick();
        // No ResolveInfo is registered in this test, so no intent is started and a snackbar
        // explains why.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals("No browser found to open payment portal.", snackbar(home));
        // The snackbar's action copies the portal URL to the clipboard.
        home.findViewById(android.support.design.R.id.snackbar_action).performClick();
        ClipboardManager clipboard = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://payments.example/maple-court", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void theDrawerOpensTheSectionsTheUserHasWithTheUnreadCount() throws Exception {
        signIn();
        HomeActivity home = home().get();
        NavigationView drawer = home.findViewById(R.id.navDrawerNavigationView);
        // The messages item's action view shows the unread count as text.
        assertEquals("5", text(drawer.getMenu().findItem(R.id.navDrawerMessages).getActionView()));
        // sections and items are paired by index, in the order the drawer items are clicked.
        Class<?>[] sections = {MessagesActivity.class, BulletinActivity.class, MarketActivity.class, SettingsActivity.class, ActionsInfoActivity.class};
        int[] items = {R.id.navDrawerMessages, R.id.navDrawerBulletin, R.id.navDrawerMarket, R.id.navDrawerSettings, R.id.navDrawerActionsInfo};
        for (int i = 0; i < items.length; i++) {
            drawer.getMenu().performIdentifierAction(items[i], 0);
            next(home, sections[i]);
        }
        // My Unit is the current screen, so its drawer item starts nothing.
        drawer.getMenu().performIdentifierAction(R.id.navDrawerMyUnit, 0);
        assertNull(shadowOf(home).getNextStartedActivity());
        // A count of 0 hides the badge rather than showing "0".
        home.updateMessageUnreadCount(0);
        assertEquals(View.GONE, drawer.getMenu().findItem(R.id.navDrawerMessages).getActionView().getVisibility());

        home.findViewById(R.id.navDrawerFab).performClick();
        next(home, IWantToActivity.class);

        JsonArray features = server.find("users", "u1").getAsJsonArray("features");
        features.remove(new JsonPrimitive("community"));
        features.remove(new JsonPrimitive("marketplace"));
        // signIn runs again after the edit so the home built next starts from a user without
        // "community" and "marketplace".
        signIn();
        NavigationView fewer = home().get().findViewById(R.id.navDrawerNavigationView);
        assertFalse(fewer.getMenu().findItem(R.id.navDrawerBulletin).isVisible());
        assertFalse(fewer.getMenu().findItem(R.id.navDrawerMarket).isVisible());
        assertTrue(fewer.getMenu().findItem(R.id.navDrawerSettings).isVisible());
    }

    @Test
    public void myUnitsRefreshSetsTheBadgeAndSectionsAgain() throws Exception {
        signIn();
        // refreshedHome returns only after the first refresh has replaced the user, so the edits
        // below are seen by the next refresh and not the first one.
        ActivityController<HomeActivity> controller = refreshedHome();
        NavigationView drawer = controller.get().findViewById(R.id.navDrawerNavigationView);
        // Adding u1 to every thread's read_by list brings the unread count to zero, which hides
        // the badge.
        server.all("message_threads").forEach(t -> t.getAsJsonObject().getAsJsonArray("read_by").add("u1"));
        JsonArray features = server.find("users", "u1").getAsJsonArray("features");
        features.remove(new JsonPrimitive("community"));
        features.remove(new JsonPrimitive("marketplace"));
        controller.pause().resume();
        waitFor(() -> drawer.getMenu().findItem(R.id.navDrawerMessages).getActionView().getVisibility() == View.GONE);
        assertFalse(drawer.getMenu().findItem(R.id.navDrawerBulletin).isVisible());
        assertFalse(drawer.getMenu().findItem(R.id.navDrawerMarket).isVisible());
    }

    @Test
    public void aMessagePushRaisesTheOpenScreensBadge() throws Exception {
        signIn();
        NavigationView drawer = refreshedHome().get().findViewById(R.id.navDrawerNavigationView);
        // The push receiver is fed a message-id payload directly; the idle call then runs the
        // main-looper work it posted.
        CloudFivePush.getReceiver().onPushMessageReceived(new Intent()
                .putExtra("data", "{\"message_id\":\"t1\"}").putExtra("message", "Water shut-off"));
        shadowOf(Looper.getMainLooper()).idle();
        // The badge rises from the fixture's 5 to 6 for the single pushed message.
        assertEquals("6", text(drawer.getMenu().findItem(R.id.navDrawerMessages).getActionView()));
    }

    @Test
    public void aFormGoingBackToMyUnitShowsItsMessage() throws Exception {
        signIn();
        Context context = RuntimeEnvironment.getApplication();
        // createIntent carries a string resource; a newly started home shows it in a snackbar.
        HomeActivity started = Robolectric.buildActivity(HomeActivity.class,
                HomeActivity.createIntent(context, R.string.msg_maintenance_request_submitted)).setup().get();
        assertEquals("Maintenance request sent", snackbar(started));

        ActivityController<HomeActivity> running = home();
        // newIntent delivers the message to a home that is already running, which must also show
        // it.
        running.newIntent(HomeActivity.createIntent(context, R.string.msg_maintenance_review_success));
        assertEquals("Thanks for your review!", snackbar(running.get()));
    }

    @Test
    public void anEndedSessionSignsOut() throws Exception {
        signIn();
        ActivityController<HomeActivity> controller = home();
        JsonArray tokens = server.all("tokens");
        while (tokens.size() > 0) tokens.remove(0);
        controller.pause().resume();
        // With no tokens, the refresh after resume is refused and the app clears the signed-in
        // user and its auth token.
        waitFor(() -> Application.getInstance().getCurrentUser() == null);
        assertNull(Application.getInstance().getAuthToken());
    }

    private static ActivityController<HomeActivity> home() {
        // setup() takes the activity through create, start and resume, so its first load is
        // already requested.
        return Robolectric.buildActivity(HomeActivity.class).setup();
    }

    /** My Unit once its first refresh has answered. */
    private static ActivityController<HomeActivity> refreshedHome() throws Exception {
        // The user object is captured before building; the wait compares by reference, so it ends
        // only when a refresh installs a new user object.
        Object signedIn = Application.getInstance().getCurrentUser();
        ActivityController<HomeActivity> controller = home();
        waitFor(() -> Application.getInstance().getCurrentUser() != signedIn);
        return controller;
    }

    /** The card with that title, in either section. */
    private static View card(HomeActivity home, String title) {
        // The active section is searched before the inactive one and the first title match wins;
        // children without a title view, such as review cards, are skipped.
        for (int section : new int[] {R.id.activeCardsLayout, R.id.inactiveCardsLayout}) {
            LinearLayout cards = home.findViewById(section);
            for (int i = 0; i < cards.getChildCount(); i++) {
                TextView cardTitle = cards.getChildAt(i).findViewById(R.id.myUnitCardTitle);
                if (cardTitle != null && title.equals(text(cardTitle))) return cards.getChildAt(i);
            }
        }
        // A missing card fails the test with its title instead of a NullPointerException later.
        throw new AssertionError("no card " + title);
    }

    private static String section(HomeActivity home, int section) {
        // Titles are joined with newlines, so callers can test membership with contains().
        StringBuilder titles = new StringBuilder();
        LinearLayout cards = home.findViewById(section);
        for (int i = 0; i < cards.getChildCount(); i++) {
            TextView cardTitle = cards.getChildAt(i).findViewById(R.id.myUnitCardTitle);
            if (cardTitle != null) titles.append(text(cardTitle)).append('\n');
        }
        return titles.toString();
    }

    private static View review(HomeActivity home, String summary) {
        // Review cards are searched for only in the active section, matched by their tag and then
        // by summary text.
        LinearLayout cards = home.findViewById(R.id.activeCardsLayout);
        for (int i = 0; i < cards.getChildCount(); i++) {
            View card = cards.getChildAt(i);
            if ("MaintenanceReviewCard".equals(card.getTag())
                    && summary.equals(text(card.findViewById(R.id.maintenanceReviewCardSummary)))) return card;
        }
        throw new AssertionError("no review card " + summary);
    }

    private static LinearLayout rows(View card) {
        return card.findViewById(R.id.myUnitCardRowLayout);
    }

    private static String rowText(View card, int row, int id) {
        return text(rows(card).getChildAt(row).findViewById(id));
    }

    private void removeFirstRow(View card, String visitorId, String toast) throws Exception {
        LinearLayout rows = rows(card);
        int before = rows.getChildCount();
        // The options button of the first row opens a confirm dialog; its positive button performs
        // the removal.
        rows.getChildAt(0).findViewById(R.id.myUnitCardRowOptionsButton).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The same row layout is watched, so the card must remove the row in place for the count
        // to drop by one.
        waitFor(() -> rows.getChildCount() == before - 1);
        assertTrue(server.find("visitors", visitorId).get("archived").getAsBoolean());
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    private static void chooseOption(View row, int option) throws Exception {
        row.findViewById(R.id.myUnitCardRowOptionsButton).performClick();
        // The dialog's option list is a RecyclerView whose holders exist only after layout, hence
        // the wait before clicking.
        RecyclerView options = ((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView();
        waitFor(() -> options.findViewHolderForAdapterPosition(option) != null);
        options.findViewHolderForAdapterPosition(option).itemView.performClick();
    }

    private static String snackbar(HomeActivity home) throws Exception {
        // The snackbar's text view is found through the activity only once the snackbar is shown.
        waitFor(() -> home.findViewById(android.support.design.R.id.snackbar_text) != null);
        return text(home.findViewById(android.support.design.R.id.snackbar_text));
    }

    private static Intent next(HomeActivity home, Class<?> screen) {
        // Consumes the next started intent and fails unless it targets the given screen; the
        // intent is returned so callers can check its extras.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String text(View view) {
        // EditText is a TextView too, so this also reads typed input.
        return ((TextView) view).getText().toString();
    }
}
