/*
 * Tests the deals market and deal screens against a fixture server. openMarket builds
 * MarketActivity and waits until either deals or an error snackbar appear, then fills the shared
 * market and deals fields that the other helpers read. The deals recycler keeps the header
 * (featured pager and category chips) at position 0 and the deals from position 1. openDeal takes
 * the intent a clicked row starts and builds DealActivity from it, so redeem tests reach the deal
 * screen with the extras the market gave it. Tests that edit fixture records do so before
 * openMarket, so the first load sees the edits.
 */
package com.garberen.android.ui.home.deals;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garberen.android.ServerTest;
import com.garberen.android.model.Deal;
import com.garberen.android.store.BuildingStore;
import com.niido.niidomd.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MarketTest extends ServerTest {
    /**
     * Set by openMarket; every helper below reads these fields, so each test calls openMarket
     * before using them.
     */
    private MarketActivity market;
    private RecyclerView deals;

    private void openMarket() throws Exception {
        // setup() takes the activity through create, start and resume, so its load is already
        // requested when the wait below begins.
        market = Robolectric.buildActivity(MarketActivity.class).setup().get();
        deals = market.findViewById(R.id.dealsRecycler);
        // A count above 1 means deals arrived behind the header row; the snackbar branch lets a
        // failed load end the wait too, which aFailedLoadShowsItsMessage needs.
        waitFor(() -> deals.getAdapter().getItemCount() > 1
                || market.findViewById(android.support.design.R.id.snackbar_text) != null);
        settle();
    }

    /** Lets the lists lay out (and their diffs arrive). */
    private static void settle() {
        // Advances the main looper's clock by one second, running every task posted to it within
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private View header() {
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, which
        // is why openMarket and chooseCategory call settle() before this is used.
        return deals.findViewHolderForAdapterPosition(0).itemView;
    }

    private String company(int position) {
        return ((TextView) deals.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.dealCompany)).getText().toString();
    }

    /**
     * The grid's list is diffed on a background thread, so this waits until it holds the count.
     */
    private void chooseCategory(int index, int itemCount) throws Exception {
        // The chips are children in display order; the browsing test shows index 0 is the "All"
        // chip.
        ViewGroup categories = header().findViewById(R.id.categoriesLayout);
        categories.getChildAt(index).performClick();
        waitFor(() -> deals.getAdapter().getItemCount() == itemCount);
        settle();
    }

    private DealActivity openDeal(int position) throws Exception {
        deals.findViewHolderForAdapterPosition(position).itemView.performClick();
        // getNextStartedActivity removes the intent the row click started from the shadow's queue,
        // and building DealActivity from it hands the deal screen the same extras a real launch
        // would carry.
        Intent intent = shadowOf(market).getNextStartedActivity();
        return Robolectric.buildActivity(DealActivity.class, intent).setup().get();
    }

    @Test
    public void browsingShowsFeaturedDealsAndFiltersTheGridByCategory() throws Exception {
        signIn();
        // The fixture is edited before openMarket so the first load builds the header's pager with
        // d3 included.
        server.find("deals", "d3").addProperty("featured", true);
        openMarket();

        ViewPager featured = header().findViewById(R.id.dealsHeaderFeaturedPager);
        assertEquals(2, featured.getAdapter().getCount());
        assertEquals("Corner Bakery", ((TextView) header().findViewById(R.id.rowFeaturedDealCompany)).getText().toString());
        assertEquals(View.VISIBLE, header().findViewById(R.id.dealsHeaderFeaturedIndicator).getVisibility());

        ViewGroup categories = header().findViewById(R.id.categoriesLayout);
        assertEquals(4, categories.getChildCount());
        assertEquals("All", ((TextView) categories.getChildAt(0).findViewById(R.id.categoryName)).getText().toString());
        // Four items are the header plus three deals while "All" is chosen.
        assertEquals(4, deals.getAdapter().getItemCount());

        // The third chip leaves the header and one deal, so that deal sits at position 1.
        chooseCategory(2, 2);
        assertEquals("City Gym", company(1));

        // Choosing "All" again must restore all four items.
        chooseCategory(0, 4);
    }

    @Test
    public void aFailedLoadShowsItsMessage() throws Exception {
        openMarket();
        // No signIn here, so the load is refused: only the header row remains and the refusal's
        // text shows in a snackbar.
        assertEquals(1, deals.getAdapter().getItemCount());
        assertEquals("Your session has expired. Please sign in again.",
                ((TextView) market.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
    }

    @Test
    public void openingADealShowsItsDetails() throws Exception {
        signIn();
        openMarket();
        DealActivity deal = openDeal(1);

        assertEquals("Corner Bakery", ((android.support.v7.widget.Toolbar) deal.findViewById(R.id.dealToolbar)).getTitle().toString());
        assertEquals("Show your resident card at the counter.", ((TextView) deal.findViewById(R.id.dealDetails)).getText().toString().trim());
        // Opening the deal also records it as the store's selected deal.
        assertEquals("d1", BuildingStore.INSTANCE.getSelectedDeal().getId());
    }

    @Test
    public void redeemingAnInstructionsDealShowsTheRedeemPage() throws Exception {
        signIn();
        openMarket();
        DealActivity deal = openDeal(1);
        deal.findViewById(R.id.dealRedeemButton).performClick();

        // An instructions deal shows a dialog whose custom view holds a WebView.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView page = dialog.getCustomView().findViewById(R.id.dealRedemptionWebView);
        String url = shadowOf(page).getLastLoadedUrl();
        assertEquals(server.getBaseUrl() + "api/deals/d1/redeem_webview.html", url);

        // Robolectric's WebView loads nothing, so the test fetches the recorded URL itself,
        // replaying the extra HTTP headers the WebView was given, to check the server answers with
        // the deal's instructions.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        for (Map.Entry<String, String> header : shadowOf(page).getLastAdditionalHttpHeaders().entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        try (InputStream body = connection.getInputStream()) {
            // The "\A" delimiter matches only at input start, so next() returns the whole body as
            // one token.
            assertTrue(new Scanner(body, "UTF-8").useDelimiter("\\A").next().contains("Show your resident card at the counter."));
        }
    }

    @Test
    public void redeemingAWebDealOpensItsUrl() throws Exception {
        signIn();
        openMarket();
        DealActivity deal = openDeal(2);
        deal.findViewById(R.id.dealRedeemButton).performClick();

        // A web deal opens its redemption URL in an ACTION_VIEW intent instead of showing a
        // dialog.
        Intent tab = shadowOf(deal).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("https://citygym.example/maple", tab.getDataString());
        // The store records the redeemed deal as well as starting the intent.
        assertEquals("d2", BuildingStore.INSTANCE.getRedeemedDeal().getId());
    }

    @Test
    public void redeemingAWebDealWithoutAUrlOpensNothing() throws Exception {
        signIn();
        // Removing the field before the market loads makes d2 a web deal with no URL to open.
        server.find("deals", "d2").remove("redemption_url");
        openMarket();
        DealActivity deal = openDeal(2);
        deal.findViewById(R.id.dealRedeemButton).performClick();
        assertNull(shadowOf(deal).getNextStartedActivity());
    }

    @Test
    public void aReboundHeaderNamesTheCompaniesOfItsNewFeaturedDeals() throws Exception {
        signIn();
        openMarket();
        Deal[] featured = new Deal[3];
        // Three local featured deals replace the loaded ones, so page 2 exists only if bind
        // rebuilt the pager's pages.
        for (int i = 0; i < 3; i++) featured[i] = new Deal("f" + i, "Shop " + i, "Dining", "", "", "web", null, "", true);
        ((DealsHeaderViewHolder) deals.findViewHolderForAdapterPosition(0)).bind(Arrays.asList(featured), Collections.emptyList());
        ((ViewPager) header().findViewById(R.id.dealsHeaderFeaturedPager)).setCurrentItem(2);
        // After moving to page 2, the company text must be "Shop 2", the third deal's name.
        assertEquals("Shop 2", ((TextView) header().findViewById(R.id.rowFeaturedDealCompany)).getText().toString());
    }
}
