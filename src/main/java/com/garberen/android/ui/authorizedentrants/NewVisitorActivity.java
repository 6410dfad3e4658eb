/*
 * Collects a visitor request with a name, a delivery flag and a meet-in-lobby choice, then sends
 * it to the server while showing a progress overlay. Only the name is validated: the submit menu
 * item is enabled exactly when the trimmed name is non-empty. On success the app returns to the
 * home screen with a confirmation. On failure the overlay is hidden and submit is re-enabled.
 */
package com.garberen.android.ui.authorizedentrants;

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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.garberen.android.Application;
import com.garberen.android.api.ApiRequest;
import com.garberen.android.api.RetrySnackbarCallback;
import com.garberen.android.api.visitor.CreateDeliveryRequest;
import com.garberen.android.model.Visitor;
import com.garberen.android.ui.home.myunit.HomeActivity;
import com.garberen.android.ui.views.ProgressOverlay;
import com.niido.niidomd.R;

import org.json.JSONObject;

public class NewVisitorActivity extends AppCompatActivity {

  public static Intent createIntent(Context context) {
    return new Intent(context, NewVisitorActivity.class);
  }

  private View coordinatorLayout;
  private EditText nameEdit;
  private CheckBox deliveryCheckbox;
  private RadioGroup meetInLobbyGroup;

  /**
   * Set in onCreateOptionsMenu; while it is null, setSubmitEnabled does nothing.
   */
  private Menu menu;

  private ProgressOverlay progressOverlay;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_new_visitors);

    android.support.v7.app.ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setDisplayShowHomeEnabled(true);
    }

    coordinatorLayout = findViewById(R.id.coordinator_layout);
    nameEdit = findViewById(R.id.name_edittext);
    deliveryCheckbox = findViewById(R.id.delivery_checkbox);
    meetInLobbyGroup = findViewById(R.id.meet_in_lobby_radio_group);

    progressOverlay = new ProgressOverlay(this);
    progressOverlay.setBottomMargin(80);

    setupListeners();
  }

  private void setupListeners() {
    // Tapping the label toggles the checkbox through performClick, so the checkbox changes state
    // and runs its click handling as if it were tapped directly.
    View deliveryLayout = findViewById(R.id.delivery_text);
    if (deliveryLayout != null) {
      deliveryLayout.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          deliveryCheckbox.performClick();
        }
      });
    }

    nameEdit.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      // Runs after each edit. A whitespace-only name trims to empty and disables submit.
      @Override public void afterTextChanged(Editable s) {
        setSubmitEnabled(isNameValid());
      }
    });
  }

  private void setSubmitEnabled(boolean isEnabled) {
    if (menu != null) {
      MenuItem item = menu.findItem(R.id.action_submit);
      item.setEnabled(isEnabled);
    }
  }

  private boolean isNameValid() {
    return !TextUtils.isEmpty(getName());
  }

  private String getName() {
    return nameEdit.getText().toString().trim();
  }

  @Override public void onResume() {
    super.onResume();
    Application.trackScreen("Create Visitor");
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    this.menu = menu;
    getMenuInflater().inflate(R.menu.menu_submit, menu);
    return true;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        startActivity(HomeActivity.createIntent(this));
        finish();
        return true;
      case R.id.action_submit:
        // Clearing focus before hiding the keyboard takes the cursor out of the name field.
        // Nothing happens if no view has focus.
        View view = getCurrentFocus();
        if (view != null) {
          view.clearFocus();
          InputMethodManager imm =
              (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
          if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
          }
        }
        submit();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  private void submit() {
    progressOverlay.show();
    // Stays disabled until the request fails, which prevents sending the same visitor twice while
    // waiting.
    setSubmitEnabled(false);

    Visitor request = buildRequest();
    RetrySnackbarCallback callback =
        new RetrySnackbarCallback(coordinatorLayout, R.string.error_submitting_visitor_request) {
          @Override public void onSuccess(JSONObject response) {
            progressOverlay.hide();

            Application.openHomeActivity(NewVisitorActivity.this,
                R.string.msg_visitor_request_submitted);
          }

          @Override public void onFailure(Integer responseCode, String responseString,
              ApiRequest request, JSONObject json) {
            // Lets the base callback handle the error first, then restores the form so the user
            // can resubmit.
            super.onFailure(responseCode, responseString, request, json);
            progressOverlay.hide();
            setSubmitEnabled(true);
          }
        };

    // The Visitor is sent through CreateDeliveryRequest whether or not the delivery box is ticked.
    new CreateDeliveryRequest(request, callback).send();
  }

  private Visitor buildRequest() {
    // Reads all three values at submit time, so edits made after a failure are picked up on retry.
    return new Visitor(getName(), isDelivery(), isMeetInLobby());
  }

  private boolean isDelivery() {
    return deliveryCheckbox.isChecked();
  }

  private boolean isMeetInLobby() {
    // getCheckedRadioButtonId returns -1 when nothing is checked, so no selection, or any other
    // button, gives false.
    return meetInLobbyGroup.getCheckedRadioButtonId() == R.id.meet_in_lobby;
  }
}
