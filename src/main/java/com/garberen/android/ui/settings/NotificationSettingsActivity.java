/*
 * Shows one switch for the user's notification preference and saves every toggle to the server.
 * Checked stands for the value "push", unchecked for "email".
 */
package com.garberen.android.ui.settings;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.garberen.android.Application;
import com.garberen.android.api.RetrySnackbarCallback;
import com.garberen.android.api.user.UpdateCurrentUserRequest;
import com.niido.niidomd.R;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationSettingsActivity extends AppCompatActivity {
    private Switch notificationSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_settings);

        notificationSwitch = findViewById(R.id.push_switch);
        final Application application = Application.getInstance();

        // The initial state is set before the listener is attached, so loading the stored
        // preference sends no update. Any value other than "push", including null, leaves the
        // switch unchecked.
        notificationSwitch.setChecked("push".equals(application.getCurrentUser().getNotificationPreference()));
        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                String preference = isChecked ? "push" : "email";

                // Every toggle sends its own request at once; flipping back and forth sends one
                // request per change.
                new UpdateCurrentUserRequest(preference, new RetrySnackbarCallback(notificationSwitch) {
                    @Override
                    public void onSuccess(JSONObject json) {
                        try {
                            // The cached user takes the preference echoed back in the response's
                            // user object, not the value that was sent; on a JSON error the cache
                            // keeps its old value.
                            JSONObject userJson = json.getJSONObject("user");
                            Application.getInstance().getCurrentUser().setNotificationPreference(userJson.getString("notification_preference"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Runs after the try block, so the confirmation appears even when parsing
                        // failed.
                        Snackbar.make(notificationSwitch, R.string.message_notification_preference_success, Snackbar.LENGTH_LONG).show();
                    }
                }).send();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        Application.trackScreen("Notification Settings");
    }
}
