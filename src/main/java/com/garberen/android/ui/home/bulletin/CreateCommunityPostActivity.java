/*
 * Collects a subject, a description and an optional photo for a new bulletin post, then sends them
 * to the server. A shared text watcher keeps the post menu item enabled only while both text
 * fields are non-empty. That item can only be reached after onCreateOptionsMenu stores
 * optionsMenu, so any earlier update is skipped. Tapping post hides the keyboard, shows a progress
 * overlay, disables the item and sends a CreateCommunityPost request. On success it opens
 * BulletinActivity with a confirmation message and finishes; on failure it re-enables the item.
 * Activity and permission results go to photoView, which is released in onDestroy.
 */
package com.garberen.android.ui.home.bulletin;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.garberen.android.Application;
import com.garberen.android.api.ApiRequest;
import com.garberen.android.api.RetrySnackbarCallback;
import com.garberen.android.api.community.CreateCommunityPost;
import com.garberen.android.messagable.CommunityPost;
import com.garberen.android.ui.views.AddPhotoView;
import com.garberen.android.ui.views.ProgressOverlay;
import com.niido.niidomd.R;

import org.json.JSONObject;

public class CreateCommunityPostActivity extends AppCompatActivity {

    /**
     * Builds an explicit intent with no extras; the caller decides how to start it.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, CreateCommunityPostActivity.class);
    }

    // UI
    private CoordinatorLayout coordinatorLayout;
    private EditText subjectEditText;
    private EditText descriptionEditText;
    private AddPhotoView photoView;
    private ProgressOverlay progressOverlay;
    private Menu optionsMenu;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_community_post);

        // Configure toolbar
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme supplies no action bar, so both
        // configuration calls are skipped in that case.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // Find views
        coordinatorLayout = findViewById(R.id.coordinator_layout);
        subjectEditText = findViewById(R.id.post_subject_edittext);
        descriptionEditText = findViewById(R.id.post_description_edittext);
        photoView = findViewById(R.id.add_photo_view);
        progressOverlay = new ProgressOverlay(this);
        progressOverlay.setOffset(80);

        // Configure listeners
        setUpListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from another activity, such as a photo picker,
        // records the screen again.
        Application.trackScreen("Create Bulletin Post");
    }

    private void setUpListeners() {
        // When user changes text in any required field, change the state of the post button
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSubmitButton();
            }
        };
        // Hide the keyboard if the user taps the 'add photo' view
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });

        subjectEditText.addTextChangedListener(watcher);
        descriptionEditText.addTextChangedListener(watcher);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Stored so updateSubmitButton and setSubmitEnabled can reach the post item; until this
        // runs, both do nothing.
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.activity_create_community_post, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow behaves exactly like the system back button.
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_post:
                // submitPost does not check that subject and description are present; the item's
                // enabled state is the only gate.
                hideKeyboard();
                submitPost();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to photoView whatever its request code, and super is not called.
        photoView.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        photoView.release();
    }

    private void hideKeyboard() {
        // getCurrentFocus is null when no view has focus; then nothing is hidden.
        View view = getCurrentFocus();
        if (view != null) {
            view.clearFocus();
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null) {
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Example: subject "Lost cat" and empty description disables the item, and typing one
     * character into the description enables it.
     */
    private void updateSubmitButton() {
        if (optionsMenu != null) {
            if (hasSubject() && hasDescription()) {
                setSubmitEnabled(true);
            } else {
                setSubmitEnabled(false);
            }
        }
    }

    private void setSubmitEnabled(boolean enabled) {
        if (optionsMenu != null) {
            MenuItem menuItem = optionsMenu.findItem(R.id.action_post);
            menuItem.setEnabled(enabled);
        }
    }

    private String getSubject() {
        return subjectEditText.getText().toString();
    }

    private String getDescription() {
        return descriptionEditText.getText().toString();
    }

    private boolean hasSubject() {
        // TextUtils.isEmpty is true for null or zero-length text, so a subject of only spaces
        // still counts as present.
        return !TextUtils.isEmpty(getSubject());
    }

    private boolean hasDescription() {
        return !TextUtils.isEmpty(getDescription());
    }

    private CommunityPost buildPostRequest() {
        // Whatever getBase64EncodedImage returns, including when no photo was picked, is passed to
        // CommunityPost unchanged.
        String base64Photo = photoView.getBase64EncodedImage();
        return new CommunityPost(getSubject(), getDescription(), base64Photo);
    }

    private void submitPost() {
        // The item is disabled while the request is in flight so a second tap cannot send a
        // duplicate post.
        progressOverlay.show();
        setSubmitEnabled(false);
        new CreateCommunityPost(buildPostRequest(), new RetrySnackbarCallback(coordinatorLayout, R.string.error_submitting_maintenance_request) {
            @Override
            public void onSuccess(JSONObject data) {
                progressOverlay.hide();
                // The confirmation string goes to BulletinActivity, and finish() keeps back
                // navigation from returning to the finished form.
                Intent intent = BulletinActivity.newIntent(CreateCommunityPostActivity.this, R.string.msg_community_post_submitted);
                startActivity(intent);
                finish();
            }

            @Override
            public void onFailure(Integer statusCode, String errorString, ApiRequest request, JSONObject errorData) {
                super.onFailure(statusCode, errorString, request, errorData);
                progressOverlay.hide();
                // The fields keep their text, so re-enabling lets the user resubmit the same post.
                setSubmitEnabled(true);
            }
        }).send();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1001 is handled here; every other code goes to super.
        if (requestCode == 1001) {
            boolean allGranted = true;
            for (int result : grantResults) {
                // A single denied permission stops the loop and shows the toast instead of opening
                // the picker.
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            if (allGranted) {
                photoView.openPhotoPicker();
            } else {
                Toast.makeText(this, R.string.photo_needs_permission, Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
