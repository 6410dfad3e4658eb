/*
 * Tells the user the manager has been contacted, with the support email filled into the text, and
 * saves the user request id from the intent so ActivationCodeActivity can read it later. The
 * got-a-code button opens ActivationCodeActivity without extras, relying on the stored ids. Back
 * and the toolbar home button both recreate FirstTimeUserPhoneActivity and close this screen.
 */
package com.garberen.android.ui.firsttimeuser;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garberen.android.AppPreferences;
import com.garberen.android.Application;
import com.niido.niidomd.R;

public class FirstTimeUserWaitingForManagementActivity extends AppCompatActivity {
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_first_time_user_waiting_for_management);
      ((TextView)this.findViewById(R.id.contactManagerText)).setText(this.getString(R.string.contacted_manager, this.getString(R.string.support_email)));
      String userRequestId = this.getIntent().getStringExtra("userRequestId");
      // Only a null extra keeps the previously stored id; an empty string from the full-info
      // screen is stored as is.
      if(userRequestId != null) {
         AppPreferences.setUserRequestId(userRequestId);
      }

      Button gotACodeButton = this.findViewById(R.id.got_a_code_button);
      if(gotACodeButton != null) {
         gotACodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               Intent intent = new Intent(FirstTimeUserWaitingForManagementActivity.this, ActivationCodeActivity.class);
               // Finishing first removes this screen, so Back from the code screen does not return
               // here.
               FirstTimeUserWaitingForManagementActivity.this.finish();
               FirstTimeUserWaitingForManagementActivity.this.startActivity(intent);
            }
         });
      }

   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      int id = item.getItemId();
      if(id == android.R.id.home) {
         this.goBack();
         return true;
      } else {
         return super.onOptionsItemSelected(item);
      }
   }

   private void goBack() {
      // A new phone screen is started because the screens before this one finished themselves on
      // the way here.
      Intent intent = new Intent(this, FirstTimeUserPhoneActivity.class);
      this.startActivity(intent);
      this.finish();
   }

   @Override
   public void onBackPressed() {
      this.goBack();
   }

   @Override
   public void onResume() {
      super.onResume();
      Application.trackScreen("Login Mgr Confirm");
   }
}
