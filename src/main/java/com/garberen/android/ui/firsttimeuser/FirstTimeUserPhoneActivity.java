/*
 * Entry screen of first-time sign-up: it reads a phone number, reduces it to digits and looks it
 * up with LookupUserByPhoneRequest. A success carrying user_id goes to ActivationCodeActivity; a
 * failure with status 200 hands the digits and available_buildings to
 * FirstTimeUserFullInfoActivity; other failures show the message. A fixed test number skips the
 * lookup and opens LoginActivity, and the code link opens ActivationCodeActivity directly so it
 * relies on stored ids. LoginIntroActivity is started on top whenever this screen is created.
 */
package com.garberen.android.ui.firsttimeuser;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garberen.android.Application;
import com.garberen.android.api.ApiRequest;
import com.garberen.android.api.user.LookupUserByPhoneRequest;
import com.garberen.android.model.UserDetails;
import com.garberen.android.ui.home.myunit.HomeActivity;
import com.garberen.android.ui.login.LoginActivity;
import com.garberen.android.ui.views.ProgressOverlay;
import com.niido.niidomd.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirstTimeUserPhoneActivity extends AppCompatActivity implements ApiRequest.Callback {
    private ProgressOverlay loader;

    private EditText phoneField;
    private EditText countryCodeField;

    private Button nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A session stored by an earlier sign-in opens My Unit instead of the sign-up.
        if (Application.getInstance().getCurrentUser() != null) {
            startActivity(HomeActivity.createIntent(this));
            finish();
            return;
        }
        setContentView(R.layout.activity_first_time_user_phone);

        loader = new ProgressOverlay(this);

        phoneField = findViewById(R.id.phone_number);
        // The watcher inserts separators while typing; getPhoneDigits strips every non-digit, so
        // validation and lookup only ever see digits.
        phoneField.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        TextView plusSign = findViewById(R.id.plus);

        countryCodeField = findViewById(R.id.country_code);
        // The two literals differ, so this branch always runs and the plus sign and country-code
        // field are hidden.
        if (!"International".equals("US")) {
            plusSign.setVisibility(View.GONE);
            countryCodeField.setVisibility(View.GONE);
        }

        nextButton = findViewById(R.id.next_button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validatePhone()) {
                    // Compared on digits only, so a formatted entry of the same number also
                    // matches; this screen is not finished, so Back returns here from
                    // LoginActivity.
                    if (isTestPhone()) {
                        Intent intent = new Intent(FirstTimeUserPhoneActivity.this, LoginActivity.class);
                        startActivity(intent);
                    } else {
                        loader.show();
                        nextButton.setEnabled(false);
                        new LookupUserByPhoneRequest(buildUserDetails(), FirstTimeUserPhoneActivity.this).send();
                    }
                }
            }
        });

        Button activationCodeLink = findViewById(R.id.activation_code_link);
        if (activationCodeLink != null) {
            activationCodeLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // No extras are passed, so ActivationCodeActivity falls back to the ids saved
                    // in AppPreferences.
                    Intent intent = new Intent(FirstTimeUserPhoneActivity.this, ActivationCodeActivity.class);
                    startActivity(intent);
                }
            });
        }

        // The literal comparison is always true, so the intro is shown every time this screen is
        // created, including when the full-info or waiting screens recreate it through Back.
        if ("true".equals("true")) {
            startActivity(LoginIntroActivity.createIntent(this));
        }
    }

    private boolean validatePhone() {
        String phoneNumber = getPhoneDigits();
        // With these literals only the second branch applies: exactly 10 or 8 digits pass.
        // Example: "(555) 123-4567" gives 10 digits and passes; "+1 555 123 4567" gives 11 and
        // fails.
        boolean isValid = "International".equals("US") ? phoneNumber.length() > 0 : phoneNumber.length() == 10 || phoneNumber.length() == 8;
        if (!isValid) {
            phoneField.setError("Invalid phone number");
        }
        return isValid;
    }

    private boolean isTestPhone() {
        return getPhoneDigits().equals("0005551234");
    }

    private UserDetails buildUserDetails() {
        return new UserDetails(getFullPhoneNumber());
    }

    private String getPhoneDigits() {
        String phoneText = phoneField.getText().toString();
        return phoneText.replaceAll("\\D", "");
    }

    /**
     * The prefix branch never runs with these literals, so the result is just the digits.
     */
    private String getFullPhoneNumber() {
        String phoneNumber = getPhoneDigits();

        if ("International".equals("US")) {
            String countryCode = countryCodeField.getText().toString();
            if (!countryCode.isEmpty()) {
                phoneNumber = "+" + countryCode + phoneNumber;
            }

        }

        return phoneNumber;
    }

    @Override
    public void onResume() {
        super.onResume();
        Application.trackScreen("Login Phone");
    }

    @Override
    public void onSuccess(JSONObject responseBody) {
        loader.hide();
        nextButton.setEnabled(true);
        try {
            // getString throws when user_id is absent; the exception is caught and the user stays
            // on this screen with no message.
            String userId = responseBody.getString("user_id");
            Intent intent = new Intent(this, ActivationCodeActivity.class);
            intent.putExtra("userId", userId);
            startActivity(intent);
            finish();
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onFailure(Integer errorStatusCode, String message, ApiRequest request, JSONObject responseBody) {
        loader.hide();
        nextButton.setEnabled(true);

        // Only a failure carrying status 200 opens the full-info form; a null status or any other
        // code shows the message instead.
        if (errorStatusCode != null && errorStatusCode.equals(200)) {
            // The bare digits are forwarded, not getFullPhoneNumber, so the next screen never sees
            // a country-code prefix.
            String phoneNumber = getPhoneDigits();

            Intent intent = new Intent(this, FirstTimeUserFullInfoActivity.class);
            intent.putExtra("com.garberen.android.extras.phone_number", phoneNumber);
            JSONArray buildingsArray = responseBody.optJSONArray("available_buildings");
            // An empty string stands for no buildings; the full-info screen's parse of it fails
            // and leaves only the prompt entry.
            String buildings = buildingsArray != null ? buildingsArray.toString() : "";
            intent.putExtra("com.garberen.android.extras.buildings", buildings);

            startActivity(intent);
            finish();
        } else {
            Snackbar.make(phoneField, message, Snackbar.LENGTH_LONG).show();
        }
    }
}
