/*
 * Gathers name, email, unit and, when needed, a building for a phone number that the lookup did
 * not match, and submits them as a LookupUserRequest. The phone number and a JSON array of
 * buildings arrive as intent extras; the array is parsed into Building2 entries behind a prompt
 * entry and shown through BuildingSpinnerAdapter. validateFields gates the request, and the
 * response picks the next screen: a non-empty user_id leads to ActivationCodeActivity, otherwise
 * FirstTimeUserWaitingForManagementActivity receives the request id. Back always recreates
 * FirstTimeUserPhoneActivity and finishes this screen.
 */
package com.garberen.android.ui.firsttimeuser;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.garberen.android.Application;
import com.garberen.android.api.ApiRequest;
import com.garberen.android.api.user.LookupUserRequest;
import com.garberen.android.model.Building2;
import com.garberen.android.model.UserDetails;
import com.garberen.android.ui.views.ProgressOverlay;
import com.niido.niidomd.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirstTimeUserFullInfoActivity extends AppCompatActivity implements ApiRequest.Callback {
    private String phoneNumber;
    private EditText firstNameField;
    private EditText lastNameField;
    private EditText emailField;
    private EditText unitNumberField;
    private ProgressOverlay loader;
    private Spinner buildingSpinner;
    private Button nextButton;
    /**
     * Set once in onCreate; it decides both whether the spinner is shown and whether a building id
     * is validated and sent.
     */
    private boolean buildingRequired;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_time_user_full_info);

        Intent intent = getIntent();
        phoneNumber = intent.getStringExtra("com.garberen.android.extras.phone_number");

        ArrayList<Building2> availableBuildings = new ArrayList<>();
        // The prompt entry has a null id, which is how validateFields tells that no real building
        // was chosen.
        availableBuildings.add(new Building2(getString(R.string.prompt_select_building), null));
        String buildingsJSON = intent.getStringExtra("com.garberen.android.extras.buildings");
        // The phone screen sends an empty string when no buildings came back; that fails to parse,
        // the exception is caught, and the list keeps only the prompt entry.
        try {
            JSONArray array = new JSONArray(buildingsJSON);
            for (int i = 0; i < array.length(); i++) {
                JSONObject building = array.getJSONObject(i);
                String name = building.optString("name");
                // optString returns an empty string for a missing key, so a building without an id
                // gets "" rather than null and passes the null check in validateFields.
                String id = building.optString("id");
                availableBuildings.add(new Building2(name, id));
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        TextView promptTextView = findViewById(R.id.full_info_prompt);
        if (promptTextView != null) {
            promptTextView.setText(getString(R.string.full_info_prompt, phoneNumber));
        }

        firstNameField = findViewById(R.id.first_name);
        lastNameField = findViewById(R.id.last_name);
        emailField = findViewById(R.id.email_address);
        unitNumberField = findViewById(R.id.unit_number);
        loader = new ProgressOverlay(this);

        buildingSpinner = findViewById(R.id.building_spinner);
        BuildingSpinnerAdapter dataAdapter =
            new BuildingSpinnerAdapter(FirstTimeUserFullInfoActivity.this, R.layout.building_item_spinner_item_view, availableBuildings);
        buildingSpinner.setAdapter(dataAdapter);
        // The first entry is only the selection prompt
        buildingRequired = availableBuildings.size() > 2;
        if (buildingRequired) {
            buildingSpinner.setVisibility(View.VISIBLE);
        }

        nextButton = findViewById(R.id.next_button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateFields()) {
                    loader.show();
                    nextButton.setEnabled(false);
                    // Disabled until a callback re-enables it, preventing duplicate submissions.
                    new LookupUserRequest(buildUserDetails(), FirstTimeUserFullInfoActivity.this).send();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        Application.trackScreen("Login More Info");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            goBack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * Starts a new phone screen rather than just finishing, because the phone screen finished
     * itself when it opened this one and nothing is left beneath.
     */
    private void goBack() {
        Intent intent = new Intent(this, FirstTimeUserPhoneActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Checks run from the bottom field up, and each failure calls requestFocus, so focus ends on
     * the topmost invalid field while every empty field still shows its error. Example: with email
     * and first name empty, both are marked and focus lands on first name.
     */
    private boolean validateFields() {
        boolean isValid = true;
        if (buildingRequired && getSelectedBuildingId() == null) {
            ((TextView)buildingSpinner.getSelectedView()).setError(getString(R.string.error_field_required));
            buildingSpinner.requestFocus();
            isValid = false;
        }

        if (TextUtils.isEmpty(getUnitNumber())) {
            unitNumberField.setError(getString(R.string.error_field_required));
            unitNumberField.requestFocus();
            isValid = false;
        }

        if (TextUtils.isEmpty(getEmail())) {
            emailField.setError(getString(R.string.error_field_required));
            emailField.requestFocus();
            isValid = false;
        }

        if (TextUtils.isEmpty(getLastName())) {
            lastNameField.setError(getString(R.string.error_field_required));
            lastNameField.requestFocus();
            isValid = false;
        }

        if (TextUtils.isEmpty(getFirstName())) {
            firstNameField.setError(getString(R.string.error_field_required));
            firstNameField.requestFocus();
            isValid = false;
        }

        return isValid;
    }

    private UserDetails buildUserDetails() {
        return new UserDetails(getFirstName(), getLastName(), getEmail(), getUnitNumber(), getSelectedBuildingId(), phoneNumber);
    }

    private String getFirstName() {
        return firstNameField.getText().toString();
    }

    private String getLastName() {
        return lastNameField.getText().toString();
    }

    private String getEmail() {
        return emailField.getText().toString();
    }

    private String getUnitNumber() {
        return unitNumberField.getText().toString();
    }

    /**
     * Returns null whenever the spinner is not required, even if exactly one building was
     * supplied, so that case sends no building id.
     */
    private String getSelectedBuildingId() {
        if (buildingRequired) {
            return ((Building2) buildingSpinner.getSelectedItem()).getId();
        }
        return null;
    }

    @Override
    public void onSuccess(JSONObject responseBody) {
        loader.hide();
        nextButton.setEnabled(true);

        // optString yields "" for absent keys, so a missing user_id counts as empty and routes to
        // the waiting screen; a missing user_request_id is passed on as "".
        String userId = responseBody.optString("user_id");
        String userRequestId = responseBody.optString("user_request_id");

        Intent intent;

        if (!TextUtils.isEmpty(userId)) {
            intent = new Intent(this, ActivationCodeActivity.class);
            intent.putExtra("userId", userId);
        } else {
            intent = new Intent(this, FirstTimeUserWaitingForManagementActivity.class);
            intent.putExtra("userRequestId", userRequestId);
        }

        // This screen is finished before the next starts, so Back from either destination does not
        // land here.
        finish();
        startActivity(intent);
    }

    @Override
    public void onFailure(Integer errorStatusCode, String message, ApiRequest request, JSONObject responseBody) {
        loader.hide();
        nextButton.setEnabled(true);
        // The message is only shown when the layout contains the coordinator view; otherwise the
        // failure leaves no visible notice.
        CoordinatorLayout coordinatorLayout = findViewById(R.id.coordinator_layout);
        if (coordinatorLayout != null) {
            Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG).show();
        }
    }
}
