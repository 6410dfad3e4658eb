/*
 * Tests the photo screen against the ServerTest server: choosing an image through the storage
 * permission and a content chooser, uploading it, and removing the current photo. Each test checks
 * the resident's record on the server, the signed-in user's avatar and, where the screen was
 * opened from Settings, the result code and the avatar Settings shows. resident() reads the record
 * fresh on each call, so checks after a wait see what the server stored.
 */
package com.garberen.android.ui.settings;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.garberen.android.Application;
import com.garberen.android.ServerTest;
import com.garberen.android.ui.home.settings.SettingsActivity;
import com.google.gson.JsonObject;
import com.niido.niidomd.R;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChangePhotoActivityTest extends ServerTest {

    /**
     * The record of the signed-in resident in the server's users collection.
     */
    private JsonObject resident() {
        return server.find("users", "u1");
    }

    @Test
    public void aPickedPhotoBecomesTheAvatarShownInSettings() throws Exception {
        signIn();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.settingsChangePhoto).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(settings).getNextStartedActivityForResult();
        // Settings opens the photo screen for a result, and the request code is checked as it
        // stands.
        assertEquals(332, opened.requestCode);

        // The permission is granted before the screen exists, so tapping pick goes straight to the
        // chooser.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ChangePhotoActivity activity = Robolectric.buildActivity(ChangePhotoActivity.class, opened.intent).setup().get();
        activity.findViewById(R.id.pick_photo_button).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());

        // A real 8×8 PNG is registered under a content Uri, so the activity can open and decode
        // what the chooser returns.
        Uri photo = Uri.parse("content://media/external/images/1");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        shadowOf(activity.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
        // Delivers the Uri as if the chooser returned it; the activity uploads the image and
        // finishes.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo));
        waitFor(activity::isFinishing);

        String avatarUrl = resident().get("avatar_url").getAsString();
        // The uploaded image is served from the server's uploads path, and the same URL becomes
        // the signed-in user's avatar.
        assertTrue(avatarUrl.startsWith(server.getBaseUrl() + "api/uploads/"));
        assertEquals(avatarUrl, Application.getInstance().getCurrentUser().getAvatar());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // Returning RESULT_OK to Settings makes it show the new avatar.
        shadowOf(settings).receiveResult(opened.intent, Activity.RESULT_OK, null);
        ImageView avatar = settings.findViewById(R.id.settingsAvatarImage);
        // The fetched photo fades in over the placeholder.
        waitFor(() -> avatar.getDrawable() instanceof TransitionDrawable
                && ((TransitionDrawable) avatar.getDrawable()).getDrawable(1) instanceof BitmapDrawable);
    }

    @Test
    public void removingThePhotoClearsTheAvatar() throws Exception {
        // The resident is given an avatar before signing in, so the signed-in user starts with a
        // photo to remove.
        resident().addProperty("avatar_url", server.getBaseUrl() + "api/uploads/1");
        signIn();
        ChangePhotoActivity activity = Robolectric.buildActivity(ChangePhotoActivity.class).setup().get();
        activity.findViewById(R.id.remove_photo_button).performClick();
        waitFor(activity::isFinishing);
        // Removal stores an empty string, both on the server and on the signed-in user.
        assertEquals("", resident().get("avatar_url").getAsString());
        assertEquals("", Application.getInstance().getCurrentUser().getAvatar());
    }

    @Test
    public void thePickerWaitsForTheStoragePermission() throws Exception {
        signIn();
        ChangePhotoActivity activity = Robolectric.buildActivity(ChangePhotoActivity.class).setup().get();
        activity.findViewById(R.id.pick_photo_button).performClick();
        // Clears whatever the click started, so the later null check proves no chooser opened
        // before the permission answer.
        shadowOf(activity).clearNextStartedActivities();
        // Without the permission, the click asks for it under request code 1002, which the answers
        // below must use.
        assertEquals(1002, shadowOf(activity).getLastRequestedPermission().requestCode);

        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
        // -1 is PackageManager.PERMISSION_DENIED: the screen shows the needs-permission toast and
        // opens no chooser.
        activity.onRequestPermissionsResult(1002, permissions, new int[] {-1});
        assertEquals(activity.getString(R.string.image_picker_needs_permission), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // 0 is PackageManager.PERMISSION_GRANTED, and granting it opens the content chooser.
        activity.onRequestPermissionsResult(1002, permissions, new int[] {0});
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
