/*
 * Checks the Settings screen for a signed-in user under Robolectric: the profile and build details
 * it shows, a hidden cache clear reached by tapping the user info block seven times, the terms and
 * privacy pages loaded into a WebView dialog, and sign-out clearing the session. open() signs in
 * before building the screen, so the profile fields have a current user to show.
 */
package com.garberen.android.ui.settings;

import android.webkit.WebView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garberen.android.Application;
import com.garberen.android.ServerTest;
import com.garberen.android.ui.home.settings.SettingsActivity;
import com.niido.niidomd.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends ServerTest {

    private SettingsActivity open() throws Exception {
        signIn();
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /**
     * Reads a TextView's text as a plain string for equality checks.
     */
    private static String text(SettingsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheProfileAndEverySeventhTapClearsTheCache() throws Exception {
        SettingsActivity activity = open();
        assertEquals("Jordan Rivera", text(activity, R.id.settingsNameText));
        assertEquals("resident@example.com", text(activity, R.id.settingsEmailText));
        assertEquals("5551234567", text(activity, R.id.settingsPhoneText));
        assertEquals("Version 3.15.30", text(activity, R.id.settingsBuildInfoVersionText));
        assertEquals("Build 34 (679f2e52)", text(activity, R.id.settingsBuildInfoBuildNumberText));

        // A file made in the cache directory gives a visible sign of whether the directory was
        // cleared.
        File cached = new File(activity.getCacheDir(), "cached-response");
        assertTrue(cached.createNewFile());
        // Six taps must leave the cache alone: no toast at all yet in this test, and the file
        // still present.
        for (int tap = 1; tap <= 6; tap++) activity.findViewById(R.id.settingsUserInfoLayout).performClick();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(cached.exists());

        // The seventh tap is the one that clears the directory, announced by a toast and shown by
        // the file being gone.
        activity.findViewById(R.id.settingsUserInfoLayout).performClick();
        assertEquals("Cleared the cache directory.", ShadowToast.getTextOfLatestToast());
        assertFalse(cached.exists());
    }

    @Test
    public void termsAndPrivacyOpenInTheWebViewDialog() throws Exception {
        SettingsActivity activity = open();
        activity.findViewById(R.id.settingsTermsOfService).performClick();
        // The dialog opened by the click is read back as the latest dialog Robolectric has seen.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView webView = dialog.getCustomView().findViewById(R.id.settingsDialogWebView);
        // The shadow records the URL the WebView last loaded, so the check needs no network.
        assertEquals(activity.getString(R.string.config_url_terms_of_service), shadowOf(webView).getLastLoadedUrl());

        // The URL is read again from the WebView captured after the first click, so this passes
        // only if that same WebView loads the privacy page.
        activity.findViewById(R.id.settingsPrivacyPolicy).performClick();
        assertEquals(activity.getString(R.string.config_url_privacy_policy), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void signOutEndsTheSession() throws Exception {
        SettingsActivity activity = open();
        activity.findViewById(R.id.settingsSignOut).performClick();
        // Checked right after the click with no wait, so sign-out must clear the token and current
        // user synchronously.
        assertNull(Application.getInstance().getAuthToken());
        assertNull(Application.getInstance().getCurrentUser());
    }
}
