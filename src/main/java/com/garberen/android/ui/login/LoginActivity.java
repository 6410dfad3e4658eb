/*
 * Signs a user in with email and password, then opens the home screen. A shared watcher keeps the
 * sign-in menu item enabled only while both fields have text. The menu item and the keyboard's
 * action both run attemptLogin, which validates locally before sending a CreateTokenRequest. A
 * successful response is stored as the session on Application before HomeActivity starts and this
 * activity finishes. Two links start the first-time-user and activation-code screens. Tapping
 * secretHaxView opens a dialog that edits the app name and API endpoint held by Application.
 */
package com.garberen.android.ui.login;

import android.content.Intent;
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

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.garberen.android.Application;
import com.garberen.android.api.ApiRequest;
import com.garberen.android.api.user.CreateTokenRequest;
import com.garberen.android.ui.firsttimeuser.ActivationCodeActivity;
import com.garberen.android.ui.firsttimeuser.FirstTimeUserPhoneActivity;
import com.garberen.android.ui.home.myunit.HomeActivity;
import com.garberen.android.ui.views.ProgressOverlay;
import com.niido.niidomd.R;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    private ProgressOverlay progressOverlay;

    private EditText emailEditText;
    private EditText passwordEditText;
    private TextView firstTimeUserLink;
    private TextView activationCodeLink;
    /**
     * Tapping this view opens the endpoint dialog via showEndpointDialog.
     */
    private View secretHaxView;

    /**
     * Null until onCreateOptionsMenu runs; updateSignInButton skips its work until then.
     */
    private Menu optionsMenu;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        emailEditText = findViewById(R.id.email);
        passwordEditText = findViewById(R.id.password);
        firstTimeUserLink = findViewById(R.id.first_time_user_link);
        activationCodeLink = findViewById(R.id.activation_code_link);
        secretHaxView = findViewById(R.id.secret_hax_view);
        setTitle(R.string.title_activity_login);

        setUpListeners();

        progressOverlay = new ProgressOverlay(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recorded on every resume, including a return from the first-time-user or activation
        // screens.
        Application.trackScreen("Login Email");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Stored so updateSignInButton can toggle the sign-in item; super is not called here.
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_signin:
                attemptLogin();
                return true;
        }
        // Any other item is reported as unhandled without calling super.
        return false;
    }

    /**
     * Each callback recomputes from both fields' current contents. Only the call in
     * afterTextChanged is sure to see the finished edit.
     */
    private final TextWatcher credentialsWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            updateSignInButton();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateSignInButton();
        }

        @Override
        public void afterTextChanged(Editable s) {
            updateSignInButton();
        }
    };

    private void setUpListeners() {
        // When user changes text in the email / password fields, change the state of the sign in button
        emailEditText.addTextChangedListener(credentialsWatcher);
        passwordEditText.addTextChangedListener(credentialsWatcher);

        // When user moves focus out of the email field, quickly validate it
        emailEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                EditText editText = (EditText) v;
                String email = editText.getText().toString();
                if (!TextUtils.isEmpty(email) && isEmailInvalid(email)) {
                    emailEditText.setError(getString(R.string.error_invalid_email));
                }
            }
        });

        // When user presses "Login" button on soft keyboard
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Accepts the action id R.id.login, or IME_NULL, which is sent for a hardware
                // Enter key.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        // When user taps 'First-time user' link
        firstTimeUserLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, FirstTimeUserPhoneActivity.class);
                startActivity(intent);
            }
        });

        // When user taps 'Activation code' link
        activationCodeLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, ActivationCodeActivity.class);
                startActivity(intent);
            }
        });

        // Super secret hax!
        secretHaxView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEndpointDialog();
            }
        });
    }

    private void attemptLogin() {
        // Reset errors.
        emailEditText.setError(null);
        passwordEditText.setError(null);

        // Store values at the time of the login attempt.
        String email = emailEditText.getText().toString();
        String password = passwordEditText.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check that a password was entered.
        if (TextUtils.isEmpty(password)) {
            passwordEditText.setError(getString(R.string.error_field_required));
            focusView = passwordEditText;
            cancel = true;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            emailEditText.setError(getString(R.string.error_field_required));
            focusView = emailEditText;
            cancel = true;
        } else if (isEmailInvalid(email)) {
            emailEditText.setError(getString(R.string.error_invalid_email));
            focusView = emailEditText;
            cancel = true;
        }

        // focusView is non-null whenever cancel is true, because every branch that sets cancel
        // also sets focusView.
        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            progressOverlay.show();
            // The overlay is shown here and hidden by both callback branches in submitLogin.
            submitLogin(email, password);
        }
    }

    private boolean isEmailInvalid(String email) {
        // Example: "name@host" gives false (valid), "namehost" gives true (invalid).
        return !email.contains("@");
    }

    /**
     * Whitespace-only text counts as present, so "  " in both fields enables the item.
     */
    private void updateSignInButton() {
        String email = emailEditText.getText().toString();
        String password = passwordEditText.getText().toString();

        if (optionsMenu != null) {
            MenuItem menuItem = optionsMenu.findItem(R.id.action_signin);
            if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
                menuItem.setEnabled(false);
            } else {
                menuItem.setEnabled(true);
            }
        }
    }

    /**
     * username is the email text from attemptLogin.
     */
    private void submitLogin(String username, String password) {
        new CreateTokenRequest(username, password, new ApiRequest.Callback() {
            @Override
            public void onSuccess(JSONObject data) {
                progressOverlay.hide();
                // The session is stored before HomeActivity starts, and finish() keeps back
                // navigation from returning to this form.
                Application.getInstance().setSession(data);
                Intent intent = HomeActivity.createIntent(LoginActivity.this);
                LoginActivity.this.startActivity(intent);
                finish();
            }

            @Override
            public void onFailure(Integer statusCode, String errorString, ApiRequest request, JSONObject errorData) {
                progressOverlay.hide();
                // A client error status shows the credentials message. A server error status, or a
                // null status meaning no HTTP response, shows the connection message.
                if (statusCode != null && statusCode < 500) {
                    passwordEditText.setError("The email and password combination is incorrect.");
                } else {
                    passwordEditText.setError("There was a problem connecting to the server.");
                }
                // Focus moves to the password field so its error is visible.
                passwordEditText.requestFocus();
            }
        }).send();
    }

    // Super secret hax!

    private void showEndpointDialog() {
        // The SingleButtonCallback reads both inputs through the dialog's custom view and writes them
        // to Application without validation, so empty inputs are saved as empty strings.
        MaterialDialog dialog = new MaterialDialog.Builder(this)
            .title(R.string.endpoint_hax_dialog_title)
            .customView(R.layout.dialog_endpoint_hax, true)
            .positiveText(R.string.endpoint_hax_dialog_positive)
            .negativeText(R.string.endpoint_hax_dialog_negative)
            .onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    View dialogView = dialog.getCustomView();
                    EditText appNameInput = dialogView.findViewById(R.id.appNameInput);
                    EditText endpointInput = dialogView.findViewById(R.id.endpointInput);
                    String appName = appNameInput.getText().toString();
                    Application.getInstance().setAppName(appName);
                    String endpoint = endpointInput.getText().toString();
                    Application.getInstance().setEndpoint(endpoint);
                }
            })
            .show();

        // Both inputs are pre-filled from Application's current values before the dialog is shown.
        View view = dialog.getCustomView();

        final EditText appNameInput = view.findViewById(R.id.appNameInput);
        appNameInput.setText(Application.getInstance().getAppName());

        final EditText endpointInput = view.findViewById(R.id.endpointInput);
        endpointInput.setText(Application.getInstance().getEndpoint());

        // The preset buttons only fill the endpoint field; nothing is saved until the
        // SingleButtonCallback runs.
        view.findViewById(R.id.devButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endpointInput.setText(R.string.endpoint_hax_dev_endpoint);
            }
        });

        view.findViewById(R.id.qaButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endpointInput.setText(R.string.endpoint_hax_qa_endpoint);
            }
        });

        view.findViewById(R.id.prodButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endpointInput.setText(R.string.endpoint_hax_prod_endpoint);
            }
        });

        view.findViewById(R.id.clearButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the inputs are cleared; Application keeps its values unless the
                // SingleButtonCallback then saves the empty fields.
                appNameInput.setText("");
                endpointInput.setText("");
            }
        });

        dialog.show();
    }
}
