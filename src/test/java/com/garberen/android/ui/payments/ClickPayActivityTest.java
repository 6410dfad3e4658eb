/*
 * Checks the payments web screen: given a signed-in user's redirect URL it loads that URL with the
 * auth token appended, and it keeps later page loads in the same WebView, while without a URL it
 * finishes at once.
 */
package com.garberen.android.ui.payments;

import android.content.Intent;
import android.webkit.WebView;

import com.garberen.android.Application;
import com.garberen.android.ServerTest;
import com.niido.niidomd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ClickPayActivityTest extends ServerTest {

    @Test
    public void loadsTheRedirectUrlWithTheTokenAndKeepsNavigationInside() throws Exception {
        signIn();
        String redirectUrl = Application.getInstance().getCurrentUser().getClickpayRedirectUrl();
        assertTrue(redirectUrl.startsWith(server.getBaseUrl()));
        Intent intent = ClickPayActivity.Companion.createIntent(RuntimeEnvironment.getApplication(), redirectUrl);
        ClickPayActivity activity = Robolectric.buildActivity(ClickPayActivity.class, intent).setup().get();

        WebView webView = activity.findViewById(R.id.paymentsWebview);
        // The token is added as the only query parameter, so the expected URL is the redirect URL
        // followed by ?auth_token= and the token.
        assertEquals(redirectUrl + "?auth_token=" + Application.getInstance().getAuthToken(), shadowOf(webView).getLastLoadedUrl());
        String next = "https://payments.example/receipt";
        // Returning true means the client handles the URL itself, and the next assertion shows it
        // loads it in this WebView.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, next));
        assertEquals(next, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void withoutARedirectUrlTheScreenCloses() {
        // Built without an intent extra, so no redirect URL is present.
        ClickPayActivity activity = Robolectric.buildActivity(ClickPayActivity.class).setup().get();
        assertTrue(activity.isFinishing());
    }
}
