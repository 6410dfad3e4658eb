/*
 * Lets the user replace or remove their profile photo. The pick button first asks
 * Application.ensurePermissions for read-storage permission. When that call returns true the
 * AddPhotoView picker starts at once; otherwise any later grant arrives in
 * onRequestPermissionsResult under request code 1002. The chosen image comes back through
 * onActivityResult, where AddPhotoView handles the result and supplies a base64 string for
 * uploadAvatar to send in an UploadAvatarRequest. On success the cached User gets the returned
 * avatar_url, RESULT_OK is set and the screen finishes.
 */
package com.garberen.android.ui.settings;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garberen.android.Application;
import com.garberen.android.api.RetrySnackbarCallback;
import com.garberen.android.api.ApiRequest;
import com.garberen.android.api.user.UploadAvatarRequest;
import com.garberen.android.model.User;
import com.garberen.android.ui.views.AddPhotoView;
import com.garberen.android.ui.views.ProgressOverlay;
import com.garberen.android.util.CrashReporter;
import com.niido.niidomd.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePhotoActivity extends AppCompatActivity {
    private AddPhotoView photoView;
    private ProgressOverlay loadingIndicator;
    /**
     * Passed with the upload error string to the request callback as its view.
     */
    private LinearLayout containerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_change_photo);

        containerLayout = findViewById(R.id.change_photo_linear_layout);
        photoView = findViewById(R.id.add_photo_view);

        TextView label = findViewById(R.id.add_photo_text_view);
        label.setText(R.string.add_photo_text);

        Button removePhotoButton = findViewById(R.id.remove_photo_button);
        removePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removal reuses the upload path, passing null in place of an encoded image.
                uploadAvatar(null);
            }
        });


        Button pickPhotoButton = findViewById(R.id.pick_photo_button);
        pickPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
                // 1002: request code for picking a photo
                boolean success = Application.getInstance().ensurePermissions(ChangePhotoActivity.this, permissions, R.string.image_picker_permission, 1002);
                // When ensurePermissions returns false the picker is not opened here; the 1002
                // case in onRequestPermissionsResult opens it if the grant comes later, so both
                // places must use the same code.
                if (success) {
                    photoView.pickPhoto();
                }
            }
        });

        loadingIndicator = new ProgressOverlay(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Application.trackScreen("Change My Photo");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases what the AddPhotoView holds once this activity is destroyed.
        photoView.release();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results that AddPhotoView reports as handled go further, and an empty or null
        // encoding sends no upload.
        if (photoView.handleActivityResult(requestCode, resultCode, data)) {
            String encodedImage = photoView.getBase64EncodedImage();

            if (!TextUtils.isEmpty(encodedImage)) {
                uploadAvatar(encodedImage);
            }
        }
    }

    /**
     * Upload the given base64-encoded image to the server.
     */
    private void uploadAvatar(String encodedImage) {
        // The overlay stays up until one of the two callback branches hides it.
        loadingIndicator.show();

        new UploadAvatarRequest(encodedImage, new RetrySnackbarCallback(containerLayout, R.string.error_uploading_avatar) {
            @Override
            public void onSuccess(JSONObject json) {
                loadingIndicator.hide();

                // The shared User from Application is updated in place, so later reads of it see
                // the new URL.
                User user = Application.getInstance().getCurrentUser();
                try {
                    user.setAvatarUrl(json.getString("avatar_url"));
                } catch (JSONException e) {
                    CrashReporter.logException(e);
                    e.printStackTrace();
                }

                Intent intent = new Intent();
                // RESULT_OK tells the caller the change went through; the result intent carries no
                // data.
                setResult(Activity.RESULT_OK, intent);

                finish();
            }

            @Override
            public void onFailure(Integer statusCode, String message, ApiRequest request, JSONObject json) {
                // After the base handling only the overlay is hidden; the activity stays open for
                // another attempt.
                super.onFailure(statusCode, message, request, json);
                loadingIndicator.hide();
            }
        }).send();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Starts true and is ANDed with each result, so a single denial makes it false; an empty
        // grantResults array leaves it true.
        boolean hasPermissions = true;
        for (int grantResult : grantResults) {
            hasPermissions = hasPermissions && grantResult == PackageManager.PERMISSION_GRANTED;
        }

        // 1001 goes to takePhoto and 1002 to pickPhoto, each with its own toast when denied; any
        // other code goes to the superclass.
        switch (requestCode) {
            case 1001: // take photo
                if (hasPermissions) {
                    photoView.takePhoto();
                } else {
                    Toast.makeText(this, R.string.photo_needs_permission, Toast.LENGTH_SHORT).show();
                }
                break;
            case 1002: // pick photo
                if (hasPermissions) {
                    photoView.pickPhoto();
                } else {
                    Toast.makeText(this, R.string.image_picker_needs_permission, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
