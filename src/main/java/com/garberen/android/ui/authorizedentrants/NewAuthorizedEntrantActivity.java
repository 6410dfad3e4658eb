/*
 * Collects an authorized entrant request (name, company, entry dates text, a chosen date and terms
 * acceptance) and sends it to the server. Listeners re-check the form on every text or checkbox
 * change. They enable the submit menu item only when all three text fields are non-blank and the
 * terms are accepted. The chosen date lives in entryDate, is shown in a text view and is edited
 * through a date picker. submit builds an AuthorizedEntrant from the current field values, shows a
 * progress overlay and returns to the home screen on success.
 */
package com.garberen.android.ui.authorizedentrants;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garberen.android.Application;
import com.garberen.android.api.ApiRequest;
import com.garberen.android.api.RetrySnackbarCallback;
import com.garberen.android.api.visitor.CreateVisitorRequest;
import com.garberen.android.model.AuthorizedEntrant;
import com.garberen.android.ui.home.myunit.HomeActivity;
import com.garberen.android.ui.views.ProgressOverlay;
import com.niido.niidomd.R;

import java.text.DateFormat;
import java.util.Calendar;

import org.json.JSONObject;

public class NewAuthorizedEntrantActivity extends AppCompatActivity
    implements DatePickerDialog.OnDateSetListener {

  public static Intent createIntent(Context context) {
    return new Intent(context, NewAuthorizedEntrantActivity.class);
  }

  private View coordinatorLayout;
  private ScrollView scrollView;
  private EditText nameEdit;
  private EditText companyEdit;
  private EditText entryDatesEdit;
  private CheckBox termsCheckbox;

  /**
   * The selected entry date; it starts as tomorrow in onCreate and is changed only by onDateSet.
   */
  private Calendar entryDate;
  /**
   * Captured in onCreateOptionsMenu. It stays null until then, so earlier setSubmitEnabled calls
   * have no effect.
   */
  private Menu menu;

  private ProgressOverlay progressOverlay;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_new_authorized_entrant);

    android.support.v7.app.ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setDisplayShowHomeEnabled(true);
    }

    coordinatorLayout = findViewById(R.id.coordinator_layout);
    scrollView = findViewById(R.id.scroll_view);
    nameEdit = findViewById(R.id.name_edittext);
    companyEdit = findViewById(R.id.company_edittext);
    entryDatesEdit = findViewById(R.id.entry_dates_edittext);
    termsCheckbox = findViewById(R.id.terms_and_conditions_checkbox);

    entryDate = Calendar.getInstance();
    // Defaults to one day ahead of now; e.g. opened on the 10th, it starts at the 11th at the same
    // time of day.
    entryDate.add(Calendar.DATE, 1);
    updateExpiresText();

    progressOverlay = new ProgressOverlay(this);
    progressOverlay.setBottomMargin(80);

    setupListeners();
  }

  private void updateExpiresText() {
    TextView expiresText = findViewById(R.id.expires_at_textview);
    if (expiresText != null) {
      // Formats with the default locale's date style, so the time part of entryDate is not shown.
      expiresText.setText(DateFormat.getDateInstance().format(entryDate.getTime()));
    }
  }

  private void setupListeners() {
    View openDatePicker = findViewById(R.id.open_datepicker_layout);
    if (openDatePicker != null) {
      openDatePicker.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          hideKeyboard();
          showDatePicker();
        }
      });
    }

    // One watcher is shared by all three text fields, so editing any of them re-runs the full
    // validity check.
    TextWatcher textWatcher = new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override public void afterTextChanged(Editable s) {
        setSubmitEnabled(isFormValid());
      }
    };
    nameEdit.addTextChangedListener(textWatcher);
    companyEdit.addTextChangedListener(textWatcher);
    entryDatesEdit.addTextChangedListener(textWatcher);
    entryDatesEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
          scrollView.fullScroll(ScrollView.FOCUS_DOWN);
        }
      }
    });
    termsCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Ticking or unticking also dismisses the keyboard. The submit item then follows the same
        // validity rule as the text watcher.
        hideKeyboard();

        if (isFormValid()) {
          setSubmitEnabled(true);
        } else {
          setSubmitEnabled(false);
        }
      }
    });
    View viewTermsAndConditions = findViewById(R.id.view_terms_and_conditions_link);
    if (viewTermsAndConditions != null) {
      viewTermsAndConditions.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          showTerms();
        }
      });
    }
  }

  private void hideKeyboard() {
    View view = getCurrentFocus();
    if (view != null) {
      InputMethodManager imm =
          (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      if (imm != null) {
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
      }
    }
  }

  private void showDatePicker() {
    int year = entryDate.get(Calendar.YEAR);
    int month = entryDate.get(Calendar.MONTH);
    int day = entryDate.get(Calendar.DAY_OF_MONTH);

    // Calendar.MONTH is zero-based, as DatePickerDialog expects, so month is passed unchanged.
    DatePickerDialog dialog =
        new DatePickerDialog(this, R.style.MDDialogTheme, this, year, month, day);

    // The upper bound is one year from now; e.g. opened on the 10th, dates up to the 10th a year
    // later can be picked.
    Calendar maxDate = Calendar.getInstance();
    maxDate.add(Calendar.YEAR, 1);
    // The lower bound is tomorrow, as on the first pick, so a later pick can still move the date
    // earlier.
    Calendar minDate = Calendar.getInstance();
    minDate.add(Calendar.DATE, 1);

    DatePicker dialogDatePicker = dialog.getDatePicker();
    dialogDatePicker.setMinDate(minDate.getTimeInMillis());
    dialogDatePicker.setMaxDate(maxDate.getTimeInMillis());
    dialog.show();
  }

  private void setSubmitEnabled(boolean isEnabled) {
    if (menu != null) {
      MenuItem item = menu.findItem(R.id.action_submit);
      item.setEnabled(isEnabled);
    }
  }

  /**
   * Each text value is trimmed first, so a field holding only spaces counts as empty.
   */
  private boolean isFormValid() {
    return !TextUtils.isEmpty(getName())
        && !TextUtils.isEmpty(getCompany())
        && !TextUtils.isEmpty(getEntryDates())
        && isTermsAccepted();
  }

  private void showTerms() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    // The terms text comes from the current building held by Application; the dialog shows it
    // inside a scrollable view.
    String terms = Application.getInstance().getBuilding().getTermsAndConditions();

    ScrollView contentView = (ScrollView) View.inflate(this, R.layout.terms_and_conditions, null);
    TextView termsText = contentView.findViewById(R.id.terms_and_conditions_text);
    termsText.setText(terms);

    builder.setView(contentView);
    builder.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });
    builder.show();
  }

  private String getName() {
    return nameEdit.getText().toString().trim();
  }

  private String getCompany() {
    return companyEdit.getText().toString().trim();
  }

  private String getEntryDates() {
    return entryDatesEdit.getText().toString().trim();
  }

  private boolean isTermsAccepted() {
    return termsCheckbox.isChecked();
  }

  @Override public void onResume() {
    super.onResume();
    Application.trackScreen("Create Authorized Entrant");
  }

  /**
   * Only the date fields are replaced. The hour and minute from when entryDate was created are
   * kept.
   */
  @Override public void onDateSet(DatePicker datePicker, int year, int month, int day) {
    entryDate.set(Calendar.YEAR, year);
    entryDate.set(Calendar.MONTH, month);
    entryDate.set(Calendar.DAY_OF_MONTH, day);

    updateExpiresText();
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
        // Up navigation starts a fresh HomeActivity and finishes this one rather than returning
        // through the back stack.
        startActivity(HomeActivity.createIntent(this));
        finish();
        return true;
      case R.id.action_submit:
        hideKeyboard();
        submit();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Disabling submit before sending stops a second request while one is in flight. Only the
   * failure path re-enables it.
   */
  private void submit() {
    progressOverlay.show();
    setSubmitEnabled(false);

    AuthorizedEntrant request = buildRequest();
    RetrySnackbarCallback callback =
        new RetrySnackbarCallback(coordinatorLayout, R.string.error_submitting_authorized_entrant_request) {
          @Override public void onSuccess(JSONObject response) {
            progressOverlay.hide();

            // No re-enable is needed on success, because the app moves to the home screen with a
            // confirmation message.
            Application.openHomeActivity(NewAuthorizedEntrantActivity.this,
                R.string.msg_authorized_entrant_request_submitted);
          }

          @Override public void onFailure(Integer responseCode, String responseString,
              ApiRequest request, JSONObject json) {
            // The base callback runs first. The overlay is then cleared and submit re-enabled so
            // the user can try again.
            super.onFailure(responseCode, responseString, request, json);
            progressOverlay.hide();
            setSubmitEnabled(true);
          }
        };

    new CreateVisitorRequest(request, callback).send();
  }

  private AuthorizedEntrant buildRequest() {
    // Reads the fields at submit time and passes the same Calendar instance this screen holds as
    // the entry date.
    return new AuthorizedEntrant(getName(), getCompany(), getEntryDates(), entryDate,
        isTermsAccepted());
  }
}
