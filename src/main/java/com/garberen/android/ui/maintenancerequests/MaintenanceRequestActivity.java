/*
 * Builds and sends a maintenance request from a summary, an optional photo, a unit-entry switch
 * with optional schedule text, and a set of cascading pick-list spinners built from the current
 * building's pick lists. Every text change, switch toggle and spinner selection goes through
 * updateSubmitState. That method keeps the menu's submit item enabled only while the form is
 * complete. Submitting gathers the same inputs through buildRequest, sends a
 * CreateMaintenanceRequest, and locks the submit item until the call fails or succeeds. Spinners
 * for child pick lists start disabled and are filled or cleared as their parent's selection
 * changes.
 */
package com.garberen.android.ui.maintenancerequests;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garberen.android.Application;
import com.garberen.android.api.ApiRequest;
import com.garberen.android.api.RetrySnackbarCallback;
import com.garberen.android.api.maintenance.CreateMaintenanceRequest;
import com.garberen.android.model.Building;
import com.garberen.android.model.MaintenanceRequest;
import com.garberen.android.model.PickList;
import com.garberen.android.ui.home.myunit.HomeActivity;
import com.garberen.android.ui.views.AddPhotoView;
import com.garberen.android.ui.views.ProgressOverlay;
import com.garberen.android.util.DensityUtils;
import com.garberen.android.util.PhoneUtils;
import com.niido.niidomd.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MaintenanceRequestActivity extends AppCompatActivity {

    /**
     * Set in onCreateOptionsMenu, so it stays null until the menu exists; setSubmitEnabled checks
     * for that before touching it.
     */
    private Menu menu;
    private CoordinatorLayout coordinatorLayout;
    private EditText summaryEditText;
    private AddPhotoView photoView;
    private SwitchCompat allowedToEnterSwitch;
    private View scheduleInfoView;
    private EditText scheduleInfoEditText;
    private ProgressOverlay loadingIndicator;
    private CreateMaintenanceRequest apiRequest = null;
    private LinearLayout pickListsLayout;
    /**
     * Filled once by loadPickLists in building order and never reordered; both the submit check
     * and the submitted ids walk this list.
     */
    private List<PickListSpinner> pickListSpinners;

    public static Intent createIntent(Context context) {
        return new Intent(context, MaintenanceRequestActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_maintenance_request);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        this.coordinatorLayout = findViewById(R.id.coordinator_layout);
        this.summaryEditText = findViewById(R.id.summary_edittext);
        this.photoView = findViewById(R.id.add_photo_view);
        this.allowedToEnterSwitch = findViewById(R.id.allowed_to_enter_unit_switch_compat);
        this.scheduleInfoView = findViewById(R.id.schedule_info_view);
        this.scheduleInfoEditText = findViewById(R.id.schedule_info_edittext);

        this.loadingIndicator = new ProgressOverlay(this);
        this.loadingIndicator.setDelay(80);

        // Listeners are attached before the spinners are built; their callbacks only reach the
        // menu through setSubmitEnabled, which does nothing while the menu is still null.
        showAuthorizationText();
        setupListeners();

        // Pick lists
        this.pickListsLayout = findViewById(R.id.pick_lists_layout);
        // The list must exist before loadPickLists runs, because createPickListSpinner's selection
        // listener searches it for child spinners.
        this.pickListSpinners = new ArrayList<>();
        loadPickLists();

        // A null or empty emergency number only swaps in the no-number notice; otherwise the phone
        // button is made visible and calls or copies the number captured here.
        final String emergencyPhone = Application.getInstance().getBuilding().getEmergencyPhone();
        if (emergencyPhone == null || emergencyPhone.isEmpty()) {
            TextView notifyStaffTextView = findViewById(R.id.maintenanceNotifyStaff);
            notifyStaffTextView.setText(R.string.please_notify_maintenance_staff_no_number);
        } else {
            Button maintenancePhoneButton = findViewById(R.id.maintenanceEmergencyPhoneButton);
            maintenancePhoneButton.setVisibility(View.VISIBLE);
            maintenancePhoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callOrCopyPhone(emergencyPhone);
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Lets the photo view free whatever it holds once the screen is gone.
        this.photoView.release();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        this.menu = menu;
        getMenuInflater().inflate(R.menu.menu_submit, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Opens the home screen explicitly and finishes this one, instead of leaving the
            // default up-navigation to decide.
            case android.R.id.home:
                startActivity(HomeActivity.createIntent(this));
                finish();
                return true;
            case R.id.action_submit:
                // Clearing focus and hiding the soft keyboard before sending means the keyboard is
                // no longer shown while the progress overlay and any error snackbar appear.
                View focusedView = getCurrentFocus();
                if (focusedView != null) {
                    focusedView.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                    }
                }
                submitRequest();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Shows the overlay and disables submit first, so repeated taps cannot send duplicate requests
     * while one is in flight. On success the user is taken home with a confirmation message. On
     * failure the parent callback runs first, then the overlay is hidden and submit becomes
     * available again.
     */
    private void submitRequest() {
        this.loadingIndicator.show();
        setSubmitEnabled(false);

        MaintenanceRequest request = buildRequest();

        new CreateMaintenanceRequest(request, new RetrySnackbarCallback(coordinatorLayout, R.string.error_submitting_maintenance_request) {

            @Override
            public void onSuccess(JSONObject result) {
                loadingIndicator.hide();

                Application.openHomeActivity(MaintenanceRequestActivity.this, R.string.msg_maintenance_request_submitted);
            }

            @Override
            public void onFailure(Integer statusCode, String rawData, ApiRequest request, JSONObject result) {
                super.onFailure(statusCode, rawData, request, result);

                loadingIndicator.hide();

                setSubmitEnabled(true);
            }
        }).send();
    }

    /**
     * A no-op until the options menu has been created.
     */
    private void setSubmitEnabled(boolean enabled) {
        if (this.menu != null) {
            MenuItem item = this.menu.findItem(R.id.action_submit);
            item.setEnabled(enabled);
        }
    }

    /**
     * Uses the same getters that updateSubmitState checks, so the request matches what the form
     * validated.
     */
    private MaintenanceRequest buildRequest() {
        String base64EncodedImage = this.photoView.getBase64EncodedImage();
        return new MaintenanceRequest(getSummary(), base64EncodedImage, isScheduleRequired(), getScheduleInfo(), getSelectedPickListItemIds());
    }

    private String getSummary() {
        return this.summaryEditText.getText().toString();
    }

    /**
     * Scheduling is needed exactly when the user has not allowed staff to enter the unit, so the
     * switch's checked state is inverted.
     */
    private boolean isScheduleRequired() {
        return !this.allowedToEnterSwitch.isChecked();
    }

    /**
     * When entry is allowed, this returns an empty string even if schedule text was typed earlier,
     * so hidden text is never submitted.
     */
    private String getScheduleInfo() {
        return isScheduleRequired() ? this.scheduleInfoEditText.getText().toString() : "";
    }

    /**
     * Disabled spinners are skipped, so child lists whose parent choice has no children contribute
     * nothing. Enabled spinners add their selected id, or an empty string for the placeholder row.
     * The result can be an empty list when the building has no pick lists.
     */
    private List<String> getSelectedPickListItemIds() {
        List<String> ids = new ArrayList<>();

        for (PickListSpinner spinner : this.pickListSpinners) {
            if (spinner.isEnabled()) {
                ids.add(spinner.getSelectedPickListItemId());
            }
        }

        return ids;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Hands every activity result to the photo view regardless of request code.
        this.photoView.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();

        Application.trackScreen("Create Maintenance Request");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Permissions needed for adding a photo
            case 1001: {
                // Stops at the first denial; only when entries came back and none is denied does
                // the photo view continue, otherwise a short toast explains that the photo needs
                // permission.
                boolean allGranted = grantResults.length > 0;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }
                }
                if (allGranted) {
                    this.photoView.onPermissionsGranted();
                } else {
                    Toast.makeText(this, R.string.photo_needs_permission, Toast.LENGTH_SHORT).show();
                }
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    // region Helper Methods

    private void showAuthorizationText() {
        TextView authorizationTextView = findViewById(R.id.unit_entry_authorization_text_view);
        String authorizationText = Application.getInstance().getBuilding().getAuthorizationText();
        if (authorizationTextView != null) {
            authorizationTextView.setText(authorizationText);
        }
    }

    /**
     * A single watcher serves both text fields, since any edit to either can change whether submit
     * is allowed.
     */
    private void setupListeners() {
        TextWatcher textChangedListener = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSubmitState();
            }
        };

        this.summaryEditText.addTextChangedListener(textChangedListener);
        this.scheduleInfoEditText.addTextChangedListener(textChangedListener);

        this.allowedToEnterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking the switch hides the schedule field. Unchecking shows it and focuses it
                // for input. Both branches then recheck submit, because hasScheduleInfo depends on
                // the switch.
                if (isChecked) {
                    scheduleInfoView.setVisibility(View.GONE);
                    updateSubmitState();
                } else {
                    scheduleInfoView.setVisibility(View.VISIBLE);
                    scheduleInfoEditText.requestFocus();
                    updateSubmitState();
                }
            }
        });
    }

    /**
     * Load the pick lists for the current building.
     * Each pick list that needs to be displayed will get its own Spinner which will be added to the view.
     * Each spinner will be associated with parent and/or child spinners as needed.
     */
    private void loadPickLists() {
        // Nothing is added when the building reports no pick lists, and the pick-list checks then
        // pass trivially.
        Building building = Application.getInstance().getBuilding();
        if (building.hasPickLists()) {
            for (PickList pickList : building.getPickLists()) {
                PickListSpinner spinner = createPickListSpinner(pickList);
                this.pickListSpinners.add(spinner);
            }
        }
    }

    /**
     * Create and add a PickListSpinner for the given {@link PickList}.
     *
     * @param pickList the pick list to display
     * @return the PickListSpinner that was created and added
     */
    private PickListSpinner createPickListSpinner(PickList pickList) {
        TextView pickListLabel = new TextView(this);
        pickListLabel.setText(pickList.getName());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            //noinspection deprecation
            pickListLabel.setTextAppearance(this, R.style.TextAppearance_PickListSpinnerLabel);
        } else {
            pickListLabel.setTextAppearance(R.style.TextAppearance_PickListSpinnerLabel);
        }
        // Padding is converted from dp to pixels: 20 on the left, 10 on top, none on the right and
        // 8 below. Each label is added just before its spinner, so it sits above it in the layout.
        pickListLabel.setPadding(DensityUtils.dpToPx(this, 20), DensityUtils.dpToPx(this, 10), 0, DensityUtils.dpToPx(this, 8));
        this.pickListsLayout.addView(pickListLabel);

        final PickListSpinner spinner = new PickListSpinner(this, pickList);
        this.pickListsLayout.addView(spinner);

        // A spinner whose list has a non-empty parent id starts disabled and is enabled only once
        // its parent picks an item that has children.
        if (!spinner.getPickListParentId().isEmpty()) {
            spinner.setEnabled(false);
        }

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Children are looked up by id among all spinners at selection time, so it does
                // not matter whether a child list comes before or after its parent in the
                // building's order.
                for (String childId : spinner.getChildPickListIds()) {
                    PickListSpinner childSpinner = findPickListSpinner(childId);
                    if (childSpinner != null) {
                        // If the chosen item has children, the child spinner is refilled with them
                        // and enabled. If it is the placeholder row or a leaf item, the child is
                        // cleared to just its placeholder and disabled. That keeps it out of both
                        // the completeness check and the submitted ids.
                        if (spinner.hasChildItems(position)) {
                            childSpinner.setPickListItems(spinner.getPickListItem(position).getItems());
                            childSpinner.setEnabled(true);
                        } else {
                            childSpinner.clearItems();
                            childSpinner.setEnabled(false);
                        }
                    }
                }

                // Runs after the children are updated, so the completeness check sees their new
                // enabled states.
                updateSubmitState();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        return spinner;
    }

    /**
     * Returns the last spinner whose pick-list id matches, or null when none does.
     */
    private PickListSpinner findPickListSpinner(String pickListId) {
        PickListSpinner foundSpinner = null;

        for (PickListSpinner spinner : this.pickListSpinners) {
            if (pickListId.equals(spinner.getPickListId())) {
                foundSpinner = spinner;
            }
        }

        return foundSpinner;
    }

    private boolean hasSummary() {
        return !TextUtils.isEmpty(getSummary());
    }

    /**
     * True when entry is allowed. Otherwise the schedule text must be non-empty.
     */
    private boolean hasScheduleInfo() {
        return !isScheduleRequired() || !TextUtils.isEmpty(getScheduleInfo());
    }

    /**
     * Only enabled spinners count, and an empty id means the placeholder row is selected. For
     * example, an enabled child left on its placeholder makes this false.
     */
    private boolean arePickListsComplete() {
        boolean complete = true;
        for (PickListSpinner spinner : this.pickListSpinners) {
            if (spinner.isEnabled()) {
                if (spinner.getSelectedPickListItemId().isEmpty()) {
                    complete = false;
                }
            }
        }
        return complete;
    }

    /**
     * Submit is enabled only when all three checks pass. For example, with summary "Leak", the
     * entry switch off and an empty schedule field, hasScheduleInfo is false and submit stays
     * disabled.
     */
    private void updateSubmitState() {
        boolean enableSubmit = hasSummary() && hasScheduleInfo();
        enableSubmit = enableSubmit && arePickListsComplete();
        setSubmitEnabled(enableSubmit);
    }

    /**
     * Call the phone number if the device has phone service, otherwise
     * copy the phone number to the clipboard and show confirmation.
     *
     * @param phoneNumber the phone number
     */
    private void callOrCopyPhone(String phoneNumber) {
        // On a device with phone service this starts the dial intent; on any other device it
        // copies the number and confirms with a long toast.
        if (PhoneUtils.INSTANCE.hasPhoneService(this)) {
            Intent callIntent = PhoneUtils.INSTANCE.createDialIntent(phoneNumber);
            startActivity(callIntent);
        } else {
            PhoneUtils.INSTANCE.copyPhoneNumber(this, phoneNumber);
            Toast.makeText(this, R.string.phone_number_copied_to_clipboard, Toast.LENGTH_LONG).show();
        }
    }

    // endregion

}
