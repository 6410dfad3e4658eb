/*
 * Tests the titled WebView screen opened through createIntent with a title and a URL, and tests
 * AirbnbReAuthWebViewClient on its own. The shadow WebView keeps no real history, so the test
 * pushes entries itself to drive back navigation. Back goes to the previous page while there is
 * one and closes the screen after that.
 */
package com.garberen.android.ui.airbnb;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;

import com.garberen.android.ServerTest;
import com.niido.niidomd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AirbnbOverrideWebViewActivityTest extends ServerTest {

    @Test
    public void linksStayInsideAndBackWalksTheHistory() {
        String calendar = server.getBaseUrl() + "api/airbnb/calendar";
        // createIntent carries the title and URL as extras; the last test shows the screen closing
        // when they are absent.
        Intent intent = AirbnbOverrideWebViewActivity.Companion.createIntent(RuntimeEnvironment.getApplication(), "My Airbnb", calendar);
        AirbnbOverrideWebViewActivity activity = Robolectric.buildActivity(AirbnbOverrideWebViewActivity.class, intent).setup().get();

        assertEquals("My Airbnb", ((Toolbar) activity.findViewById(R.id.basicToolbar)).getTitle().toString());
        WebView webView = activity.findViewById(R.id.airbnbOverrideWebView);
        assertEquals(calendar, shadowOf(webView).getLastLoadedUrl());

        String link = "https://airbnb.example/rooms/1";
        // A true return means the client handled the link itself, here by loading it in the same
        // WebView, so no browser is started.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));
        assertEquals(link, shadowOf(webView).getLastLoadedUrl());

        // The pages the engine has shown.
        shadowOf(webView).pushEntryToHistory(calendar);
        // With these two entries the WebView can go back once.
        shadowOf(webView).pushEntryToHistory(link);
        // Back first steps the WebView to the calendar instead of finishing the activity.
        activity.onBackPressed();
        assertEquals(calendar, webView.getUrl());
        assertFalse(activity.isFinishing());
        // At the first entry there is nowhere left to go, so back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutItsExtrasTheScreenCloses() {
        AirbnbOverrideWebViewActivity activity = Robolectric.buildActivity(AirbnbOverrideWebViewActivity.class).setup().get();
        // Without the title and URL extras there is nothing to show, so the activity finishes
        // during setup.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theReAuthLinkRunsTheHandlerAndOtherLinksLoadWithTheSpinner() {
        // The client is built standalone, with its own refresh layout and a counting handler, so
        // both of its jobs can be checked without an activity.
        SwipeRefreshLayout refresh = new SwipeRefreshLayout(RuntimeEnvironment.getApplication());
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        int[] reAuths = {0};
        // The handler must return a value, hence return null from Java.
        AirbnbReAuthWebViewClient client = new AirbnbReAuthWebViewClient(() -> {
            reAuths[0]++;
            return null;
        }, refresh);

        // Matching is exact: with a trailing slash the link is an ordinary one, so false lets the
        // WebView load it and the handler is not called.
        assertFalse(client.shouldOverrideUrlLoading(webView, "garberen-niido://airbnb_reauth/"));
        assertEquals(0, reAuths[0]);
        assertTrue(client.shouldOverrideUrlLoading(webView, "garberen-niido://airbnb_reauth"));
        assertEquals(1, reAuths[0]);

        // Page start turns the spinner on and page finish turns it off, which ties the spinner to
        // every load and not only to pulls.
        client.onPageStarted(webView, "https://airbnb.example/", null);
        assertTrue(refresh.isRefreshing());
        client.onPageFinished(webView, "https://airbnb.example/");
        assertFalse(refresh.isRefreshing());
    }
}
