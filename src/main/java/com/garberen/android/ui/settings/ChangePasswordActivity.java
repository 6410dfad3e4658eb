/*
 * Collects the current password, a new password and its confirmation, and sends all three in a
 * ChangePasswordRequest. One shared TextWatcher enables the toolbar submit item only while all
 * three fields are non-empty, and focus listeners mark any field left blank with an error. The
 * submit item is looked up through the stored Menu on every use, so enabling does nothing and the
 * enabled check returns false until onCreateOptionsMenu has run. Submitting disables the item and
 * shows a ProgressOverlay; success finishes the screen, while failure puts the server message on
 * the old-password field and re-enables submission.
 */
package com.garberen.android.ui.settings;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.garberen.android.Application;
import com.garberen.android.api.ApiRequest;
import com.garberen.android.api.user.ChangePasswordRequest;
import com.garberen.android.ui.views.ProgressOverlay;
import com.niido.niidomd.R;

import org.json.JSONObject;

public class ChangePasswordActivity extends AppCompatActivity {
    private EditText oldPasswordEditText;
    private EditText newPasswordEditText;
    private EditText confirmPasswordEditText;
    /**
     * Lets setSubmitEnabled and isSubmitEnabled find the submit item by id; stays null until
     * onCreateOptionsMenu runs.
     */
    private Menu menu;
    private ProgressOverlay loadingIndicator;
    /**
     * Held as a field so the same instance is attached to all three fields; an edit to any one of
     * them re-checks all three.
     */
    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable editable) {
            updateSubmitButton();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_change_password);

        oldPasswordEditText = findViewById(R.id.old_password);
        newPasswordEditText = findViewById(R.id.new_password);
        confirmPasswordEditText = findViewById(R.id.confirm_password);

        // Listeners are attached only after all three views are found, because setupListeners uses
        // every EditText field.
        setupListeners();

        loadingIndicator = new ProgressOverlay(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Application.trackScreen("Change Password");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Stored before inflation; the submit item inflated into this menu is later found by id
        // through this reference.
        this.menu = menu;
        getMenuInflater().inflate(R.menu.menu_submit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_submit:
                submitPasswordChange();
                // Returning true consumes the event, so the superclass never sees submit
                // selections.
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void setupListeners() {
        oldPasswordEditText.addTextChangedListener(textWatcher);
        newPasswordEditText.addTextChangedListener(textWatcher);
        confirmPasswordEditText.addTextChangedListener(textWatcher);

        setupFocusValidation(oldPasswordEditText);
        setupFocusValidation(newPasswordEditText);
        setupFocusValidation(confirmPasswordEditText);

        confirmPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Keyboard submission works only while the submit item is enabled, so it follows
                // the same all-fields-filled rule as the toolbar. It reacts to the custom submit
                // action id or to IME_NULL, which the Enter key sends. Returning false otherwise
                // leaves the default editor behavior in place.
                if (isSubmitEnabled() && (id == R.id.submit || id == EditorInfo.IME_NULL)) {
                    submitPasswordChange();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Sets up validation for when the given EditText loses focus.
     */
    private void setupFocusValidation(final EditText editText) {
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Only losing focus runs the check, so an untouched field shows no error until the
                // user leaves it; leaving it again with text in it clears the error.
                if (!hasFocus) {
                    // Validate for blank
                    String text = ((EditText) view).getText().toString();
                    if (TextUtils.isEmpty(text)) {
                        editText.setError(getString(R.string.error_field_required));
                    } else {
                        editText.setError(null);
                    }
                }
            }

        });
    }

    /**
     * Submit the password change operation.
     */
    private void submitPasswordChange() {
        // Disabled first, so repeated taps or editor actions cannot start a second request;
        // isSubmitEnabled also returns false from here on.
        setSubmitEnabled(false);

        String oldPassword = oldPasswordEditText.getText().toString();
        String password = newPasswordEditText.getText().toString();
        String confirmPassword = confirmPasswordEditText.getText().toString();

        loadingIndicator.show();
        // All three values go to the server exactly as typed; this class never compares the new
        // password with its confirmation.
        new ChangePasswordRequest(oldPassword, password, confirmPassword, new ApiRequest.Callback() {
            @Override
            public void onSuccess(JSONObject json) {
                loadingIndicator.hide();
                finish();
            }

            @Override
            public void onFailure(Integer statusCode, String message, ApiRequest request, JSONObject json) {
                loadingIndicator.hide();
                // Every failure, whatever its status code, is shown on the old-password field, and
                // focus moves there.
                oldPasswordEditText.setError(message);
                oldPasswordEditText.requestFocus();
                setSubmitEnabled(true);
            }
        }).send();
    }

    /**
     * Update enabled state of submit button.
     */
    private void updateSubmitButton() {
        String oldPassword = oldPasswordEditText.getText().toString();
        String password = newPasswordEditText.getText().toString();
        String confirmPassword = confirmPasswordEditText.getText().toString();

        // Example: old and new passwords filled but confirmation empty gives disabled; typing one
        // character into the confirmation switches the item to enabled.
        if (!TextUtils.isEmpty(oldPassword) && !TextUtils.isEmpty(password) && !TextUtils.isEmpty(confirmPassword)) {
            setSubmitEnabled(true);
        } else {
            setSubmitEnabled(false);
        }
    }

    /**
     * Set the enabled state of the submit button
     *
     * @param enabled true to enable the submit button, false to disable.
     */
    private void setSubmitEnabled(boolean enabled) {
        // Calls made before onCreateOptionsMenu leave no effect and nothing is queued for later.
        if (menu != null) {
            MenuItem submitItem = menu.findItem(R.id.action_submit);
            submitItem.setEnabled(enabled);
        }
    }

    /**
     * Returns true if submit button is enabled.
     */
    private boolean isSubmitEnabled() {
        // Reports false while no menu exists, which blocks keyboard submission until the toolbar
        // has been built.
        if (menu != null) {
            MenuItem submitItem = menu.findItem(R.id.action_submit);
            return submitItem.isEnabled();
        }
        return false;
    }
}
