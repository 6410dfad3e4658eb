/*
 * Sends the text of a single feedback field to the server as a SendFeedbackRequest. The toolbar
 * submit item is forced enabled when the menu is built and is never disabled, and the text is not
 * checked locally. Success opens SettingsActivity with a confirmation string resource and
 * finishes; failure shows the server message as an error on the field.
 */
package com.garberen.android.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.garberen.android.Application;
import com.garberen.android.api.ApiRequest;
import com.garberen.android.api.user.SendFeedbackRequest;
import com.garberen.android.ui.home.settings.SettingsActivity;
import com.garberen.android.ui.views.ProgressOverlay;
import com.niido.niidomd.R;

import org.json.JSONObject;

public class CreateFeedbackActivity extends AppCompatActivity {
    private EditText feedbackEditText;
    private ProgressOverlay loadingIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_feedback);

        feedbackEditText = findViewById(R.id.feedback);

        loadingIndicator = new ProgressOverlay(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Application.trackScreen("Feedback");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_submit, menu);

        MenuItem submitItem = menu.findItem(R.id.action_submit);
        // Enabled unconditionally, so even empty text can be sent.
        submitItem.setEnabled(true);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_submit:
                submitFeedback();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Submit the feedback to the server.
     */
    private void submitFeedback() {
        String text = feedbackEditText.getText().toString();
        loadingIndicator.show();
        new SendFeedbackRequest(text, new ApiRequest.Callback() {
            @Override
            public void onSuccess(JSONObject json) {
                loadingIndicator.hide();

                // SettingsActivity gets the confirmation string resource, and finish removes this
                // screen from the back stack.
                Intent intent = SettingsActivity.createIntent(CreateFeedbackActivity.this, R.string.feedback_submitted);
                startActivity(intent);
                finish();
            }

            @Override
            public void onFailure(Integer statusCode, String message, ApiRequest request, JSONObject json) {
                loadingIndicator.hide();
                // The field keeps the typed text, so the user can edit it and submit again after
                // reading the message.
                feedbackEditText.setError(message);
                feedbackEditText.requestFocus();
            }
        }).send();
    }
}
