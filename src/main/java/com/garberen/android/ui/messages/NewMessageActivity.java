/*
 * Lets the user write a subject and body for a new message to management and send it as a
 * CreateManagementThreadRequest. One TextWatcher on both fields enables the toolbar submit item
 * only while both are non-empty. It can act only after onCreateOptionsMenu has stored
 * submitMenuItem. Submitting closes the keyboard, shows a ProgressOverlay and disables the item.
 * Success opens MessagesActivity with a confirmation string resource and finishes this screen;
 * failure re-enables the item so the same form can be sent again.
 */
package com.garberen.android.ui.messages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.garberen.android.Application;
import com.garberen.android.api.RetrySnackbarCallback;
import com.garberen.android.api.ApiRequest;
import com.garberen.android.api.message.CreateManagementThreadRequest;
import com.garberen.android.ui.home.messages.MessagesActivity;
import com.garberen.android.ui.views.ProgressOverlay;
import com.niido.niidomd.R;

import org.json.JSONObject;

public class NewMessageActivity extends AppCompatActivity {
    private EditText subjectEditText;
    private EditText messageEditText;
    /**
     * Null until onCreateOptionsMenu runs, so code that can fire earlier must check it first, as
     * afterTextChanged does.
     */
    private MenuItem submitMenuItem;
    private ProgressOverlay loadingIndicator;

    public static Intent createIntent(Context parent) {
        return new Intent(parent, NewMessageActivity.class);
    }

    /**
     * Puts the subject under the same extras key that onCreate reads; the two key strings must
     * match exactly or the prefill is lost.
     */
    public static Intent createIntentWithSubject(Context parent, String subject) {
        Intent intent = new Intent(parent, NewMessageActivity.class);
        intent.putExtra("extras.message_subject", subject);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_message);

        subjectEditText = findViewById(R.id.subject_edittext);
        messageEditText = findViewById(R.id.message_edittext);

        String subject = getIntent().getStringExtra("extras.message_subject");
        // With a prefilled subject, focus moves straight to the body; a null or empty extra leaves
        // both fields blank and focus where the layout puts it.
        if (!TextUtils.isEmpty(subject)) {
            subjectEditText.setText(subject);
            messageEditText.requestFocus();
        }

        loadingIndicator = new ProgressOverlay(this);
        loadingIndicator.setOffset(80);

        setupTextWatchers();
    }

    private void setupTextWatchers() {
        // One watcher instance serves both fields, so an edit to either one re-runs isFormValid
        // over both values.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable editable) {
                if (submitMenuItem != null) {
                    submitMenuItem.setEnabled(isFormValid());
                }
            }
        };

        subjectEditText.addTextChangedListener(textWatcher);
        messageEditText.addTextChangedListener(textWatcher);
    }

    /**
     * True only when both fields hold at least one character; TextUtils.isEmpty checks length
     * only, so a subject of just spaces counts as filled.
     */
    private boolean isFormValid() {
        return !TextUtils.isEmpty(getSubject()) &&
                !TextUtils.isEmpty(getMessage());
    }

    private String getSubject() {
        return subjectEditText.getText().toString();
    }

    private String getMessage() {
        return messageEditText.getText().toString();
    }

    @Override
    public void onResume() {
        super.onResume();
        Application.trackScreen("Create Mgr Message");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_new_message, menu);
        // Stored so the text watcher and submitMessage can toggle it; until the first text change
        // the item keeps whatever enabled state the inflated menu gives it.
        submitMenuItem = menu.findItem(R.id.action_submit);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_cancel:
                finish();
                break;

            case R.id.action_submit:
                // Focus is cleared and the soft keyboard closed using the focused view's window
                // token; if no view has focus, both steps are skipped and the submit still goes
                // ahead.
                View currentFocus = getCurrentFocus();
                if (currentFocus != null) {
                    currentFocus.clearFocus();
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (inputMethodManager != null) {
                        inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                    }
                }
                submitMessage();
                break;
        }
        // Both handled items still fall through to the superclass, and its return value is what
        // the menu system receives.
        return super.onOptionsItemSelected(item);
    }

    private void submitMessage() {
        loadingIndicator.show();
        // Disabling the item stops a second tap from sending a duplicate request while this one is
        // still running.
        submitMenuItem.setEnabled(false);

        // subjectEditText is the view handed to the callback together with the error string
        // resource.
        new CreateManagementThreadRequest(getSubject(), getMessage(), new RetrySnackbarCallback(subjectEditText, R.string.error_submitting_message) {
            @Override
            public void onSuccess(JSONObject json) {
                loadingIndicator.hide();
                // MessagesActivity gets the success string resource; finishing afterwards removes
                // this screen from the back stack.
                Intent intent = MessagesActivity.createIntent(NewMessageActivity.this, R.string.msg_message_submitted_successfully);
                startActivity(intent);
                finish();
            }

            @Override
            public void onFailure(Integer statusCode, String message, ApiRequest request, JSONObject json) {
                // The base callback's failure handling runs first, then the overlay is hidden and
                // the item re-enabled so the unchanged text can be resent.
                super.onFailure(statusCode, message, request, json);
                loadingIndicator.hide();
                submitMenuItem.setEnabled(true);
            }
        }).send();
    }
}
