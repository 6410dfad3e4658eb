/*
 * Tests the screen that shows the server's calendar page in a WebView; each test starts signed in
 * with app name "maple-court". Robolectric's WebView does not fetch, so loads are checked through
 * the shadow's last URL and headers. The first test then fetches that URL itself with those
 * headers to confirm the server accepts them. Links the page would trigger are handed to the
 * WebViewClient directly, and started activities are read from the activity's shadow.
 */
package com.garberen.android.ui.airbnb;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.webkit.WebView;

import com.garberen.android.Application;
import com.garberen.android.ServerTest;
import com.garberen.android.ui.home.myunit.HomeActivity;
import com.niido.niidomd.R;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AirbnbActivityTest extends ServerTest {

    @Before
    public void signInFirst() throws Exception {
        signIn();
        // The app name supplies the client_id and the second half of the state in the re-auth link
        // checked below.
        Application.getInstance().setAppName("maple-court");
    }

    @Test
    public void theCalendarPageLoadsWithTheSessionAndPullingReloadsIt() throws Exception {
        AirbnbActivity activity = Robolectric.buildActivity(AirbnbActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.airbnbCalendarWebView);
        String url = shadowOf(webView).getLastLoadedUrl();
        // The page URL is built from the endpoint that ServerTest set, so it follows the port the
        // server was given.
        assertEquals(server.getBaseUrl() + "api/airbnb/calendar", url);
        // What the page's engine fetches with those headers.
        assertTrue(fetch(url, shadowOf(webView).getLastAdditionalHttpHeaders()).contains("Casey M.: Jan 22, 2027 to Jan 25, 2027"));

        SwipeRefreshLayout refresh = activity.findViewById(R.id.airbnbSwipeRefreshLayout);
        // SwipeRefreshLayout keeps its listener in a private field with no getter, so reflection
        // pulls out what the activity registered and calls it the way a pull gesture would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // A pull must reload the current page exactly once, not start a new load.
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void airbnbRefusingAccessComesBackThroughTheDeepLink() {
        // The deep link that is sent back when access is refused; the activity then loads the
        // server's access_denied page instead of the calendar.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("garberen-niido://airbnb_access_denied"));
        AirbnbActivity activity = Robolectric.buildActivity(AirbnbActivity.class, link).setup().get();
        assertEquals(server.getBaseUrl() + "api/airbnb/access_denied",
                shadowOf((WebView) activity.findViewById(R.id.airbnbCalendarWebView)).getLastLoadedUrl());
    }

    @Test
    public void theReAuthLinkOpensAirbnbInTheBrowserWithTheUserAndDomainAndCloses() {
        AirbnbActivity activity = Robolectric.buildActivity(AirbnbActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.airbnbCalendarWebView);
        // The re-auth scheme link is passed to the client as if the page had followed it.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "garberen-niido://airbnb_reauth");

        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // state joins the user id and the app name with "|": "u1" and "maple-court" give
        // "u1|maple-court".
        assertEquals("https://airbnb.example/oauth2/auth?client_id=maple-court&scope=property_booking&state=u1|maple-court",
                browser.getDataString());
        // The screen closes itself after handing off to the browser.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backGoesToMyUnit() {
        AirbnbActivity activity = Robolectric.buildActivity(AirbnbActivity.class).setup().get();
        activity.onBackPressed();
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static String fetch(String url, Map<String, String> headers) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Every header the WebView would send is copied onto the connection.
        headers.forEach(connection::setRequestProperty);
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name())) {
            // The "\A" delimiter matches only at the start of input, so next() returns the whole
            // body as one token; an empty body would throw NoSuchElementException instead.
            return scanner.useDelimiter("\\A").next();
        }
    }
}
