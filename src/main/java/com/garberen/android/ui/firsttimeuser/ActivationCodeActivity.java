/*
 * Collects an activation PIN and exchanges it for a signed-in session. On creation it reads the
 * user id and user request id from the launching intent, saving each to AppPreferences when
 * present and otherwise reading back the saved value, so the screen works with or without extras.
 * Next sends a CheckActivationPinRequest with this activity as its callback; success stores the
 * response as the session and replaces this screen with HomeActivity, and failure shows the server
 * message. Resend sends a ResendActivationPinRequest whose own callback only reports the outcome.
 */
package com.garberen.android.ui.firsttimeuser;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.garberen.android.AppPreferences;
import com.garberen.android.Application;
import com.garberen.android.api.ApiRequest;
import com.garberen.android.api.user.CheckActivationPinRequest;
import com.garberen.android.api.user.ResendActivationPinRequest;
import com.garberen.android.ui.home.myunit.HomeActivity;
import com.garberen.android.ui.views.ProgressOverlay;
import com.niido.niidomd.R;

import org.json.JSONObject;

public class ActivationCodeActivity extends AppCompatActivity implements ApiRequest.Callback {
    private ProgressOverlay loader;

    private Button nextButton;
    private Button resendCodeButton;

    private EditText codeField;

    private String userId;
    private String userRequestId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation_code);

        Intent intent = getIntent();
        userId = intent.getStringExtra("userId");
        // Persisting the ids here lets later launches that carry no extras reuse them, such as the
        // code link on the phone screen and the got-a-code button on the waiting screen.
        if (userId != null) {
            AppPreferences.setUserId(userId);
        } else {
            userId = AppPreferences.getUserId();
        }

        userRequestId = intent.getStringExtra("userRequestId");
        if (userRequestId != null) {
            AppPreferences.setUserRequestId(userRequestId);
        } else {
            userRequestId = AppPreferences.getUserRequestId();
        }

        loader = new ProgressOverlay(this);
        codeField = findViewById(R.id.activation_code);

        nextButton = findViewById(R.id.next_button);
        resendCodeButton = findViewById(R.id.resend_code_button);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loader.show();
                // Stays disabled until onSuccess or onFailure re-enables it, so a second check
                // cannot be sent while one is pending.
                nextButton.setEnabled(false);
                // The code is sent as typed with no local check, so an empty field still produces
                // a request.
                new CheckActivationPinRequest(userId, userRequestId, getCode(), ActivationCodeActivity.this).send();
            }
        });

        resendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A separate anonymous callback keeps resend results away from this activity's
                // onSuccess, which would otherwise store the response as a session and open the
                // home screen.
                new ResendActivationPinRequest(userId, userRequestId, new ApiRequest.Callback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        Snackbar.make(resendCodeButton, R.string.resend_activation_code_request_received, Snackbar.LENGTH_LONG).show();
                    }

                    @Override
                    public void onFailure(Integer errorStatusCode, String message, ApiRequest request, JSONObject responseBody) {
                        // Failures stay on screen until dismissed, while the success notice
                        // disappears after the long duration.
                        Snackbar.make(resendCodeButton, message, Snackbar.LENGTH_INDEFINITE).show();
                    }
                }).send();
            }
        });
    }

    private String getCode() {
        return codeField.getText().toString();
    }


    @Override
    public void onResume() {
        super.onResume();
        Application.trackScreen("Activation Code");
    }

    @Override
    public void onSuccess(JSONObject responseBody) {
        loader.hide();
        nextButton.setEnabled(true);
        // The whole response body is handed to setSession; this screen reads nothing from it.
        Application.getInstance().setSession(responseBody);
        startActivity(HomeActivity.createIntent(this));
        // Finishing removes this screen from the back stack, so Back from the home screen does not
        // return to PIN entry.
        finish();
    }

    @Override
    public void onFailure(Integer errorStatusCode, String message, ApiRequest request, JSONObject responseBody) {
        loader.hide();
        nextButton.setEnabled(true);
        // The loader and button are reset first so the user can correct the code and retry.
        Snackbar.make(codeField, message, Snackbar.LENGTH_INDEFINITE).show();
    }
}
