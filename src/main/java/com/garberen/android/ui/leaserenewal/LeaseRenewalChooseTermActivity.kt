/*
 * Lists the lease term options of the current user's lease renewal as radio buttons. The user can
 * go on to the agreement screen with the chosen option's id, or open a new message with a preset
 * subject. If the cached user has no renewal, the screen reloads the user through
 * CurrentUserRequest, stores it with setUserData and fills the list from the fresh data. If there
 * is still no renewal, it shows an error toast and closes. Each radio button carries its option id
 * in its tag, and startAgreementActivity reads that tag back. A RESULT_OK from the agreement flow
 * closes this screen too.
 */
package com.garberen.android.ui.leaserenewal

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast
import com.garberen.android.Application
import com.garberen.android.api.user.CurrentUserRequest
import com.garberen.android.model.LeaseRenewal
import com.garberen.android.ui.messages.NewMessageActivity
import com.garberen.android.util.CrashReporter
import com.garberen.android.util.DebouncedClickListener
import com.garberen.android.util.setVisible
import com.garberen.android.util.showToast
import com.niido.niidomd.R

class LeaseRenewalChooseTermActivity : AppCompatActivity() {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_lease_renewal_choose_term)

		val toolbar = findViewById<Toolbar>(R.id.basicToolbar)
		toolbar.setTitle(R.string.lease_renewal_choose_term_title)
		toolbar.setNavigationOnClickListener { onBackPressed() }

		val application = Application.getInstance()
		val currentUser = application.currentUser
		val leaseRenewal = currentUser.leaseRenewal
		// The spinner and fetch happen only when the cached user lacks a renewal; otherwise the
		// options are filled at once.
		if (leaseRenewal == null) {
			val progressBar = findViewById<ProgressBar>(R.id.leaseTermOptionsProgressBar)
			progressBar.setVisible(true)

			CurrentUserRequest
				.request({ jsonResult ->
					progressBar.setVisible(false)

					val app = Application.getInstance()
					// The fetched user is stored before leaseRenewal is read, so the check below
					// sees the new data.
					app.setUserData(jsonResult)
					val user = app.currentUser
					val leaseRenewal = user.leaseRenewal

					// Still no renewal after the fetch: log, close and show a toast;
					// return@request skips filling the options.
					if (leaseRenewal == null) {
						CrashReporter.logMessage("LeaseRenewalChooseTermActivity started but current user has no lease renewal")
						finish()
						Toast.makeText(this, R.string.lease_renewal_error_missing,
								Toast.LENGTH_SHORT).show()
						return@request
					}
					populateTermOptions(leaseRenewal)
				}, { _, errorMessage, _, _ ->
					progressBar.setVisible(false)
					this.showToast(errorMessage)
				})
		} else {
			populateTermOptions(leaseRenewal)
		}

		val radioGroup = findViewById<RadioGroup>(R.id.leaseTermRadioGroup)
		// checkedId is -1 when nothing is checked, so Next is enabled only while an option is
		// selected.
		radioGroup.setOnCheckedChangeListener { _, checkedId ->
			val button = findViewById<Button>(R.id.leaseRenewalNextButton)
			button.isEnabled = checkedId != -1
		}

		val button = findViewById<Button>(R.id.leaseRenewalNextButton)
		button.setOnClickListener(DebouncedNextClickListener(activity = this))

		val questionButton = findViewById<Button>(R.id.leaseRenewalAskQuestionButton)
		questionButton.setOnClickListener(DebouncedAskQuestionClickListener(activity = this))
	}

	private fun populateTermOptions(leaseRenewal: LeaseRenewal) {
		for (termOption in leaseRenewal.leaseTermOptions) {
			// With attachToRoot true, inflate adds the button to the group and returns the group
			// itself, so the new button is read back as the group's last child. For example, with
			// two options and an empty group, the passes read child 0 and then child 1.
			layoutInflater.inflate(R.layout.lease_term_option_radio_button,
					findViewById<RadioGroup>(R.id.leaseTermRadioGroup), true)
			val radioButton = findViewById<RadioGroup>(R.id.leaseTermRadioGroup)
					.getChildAt(findViewById<RadioGroup>(R.id.leaseTermRadioGroup).childCount - 1)
			((radioButton) as RadioButton).text = termOption.display
			// The option id is stored in the tag so it can be recovered from whichever button is
			// checked.
			radioButton.setTag(termOption.id)
		}
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		if (requestCode == LEASE_RENEWAL_REQUEST_CODE && resultCode == RESULT_OK) {
			// A signed agreement also closes this screen, which ends the renewal flow.
			finish()
		} else {
			super.onActivityResult(requestCode, resultCode, data)
		}
	}

	private fun startAgreementActivity() {
		val radioGroup = findViewById<RadioGroup>(R.id.leaseTermRadioGroup)
		val checkedId = radioGroup.checkedRadioButtonId
		// This repeats the Next-button rule in case a click arrives with nothing selected.
		if (checkedId == -1) return

		val radio = radioGroup.findViewById<RadioButton>(checkedId)
		// A tag that is missing or not a String stops the flow here with only a debug log.
		val termOptionId = radio.tag as? String
		if (termOptionId == null) {
			Log.d("MD/LRChooseTerm", "Selected radio doesn't have a tag")
			return
		}

		val intent = LeaseRenewalAgreementActivity.createIntent(this, termOptionId)
		startActivityForResult(intent, LEASE_RENEWAL_REQUEST_CODE)
	}

	private fun openNewMessage() {
		val intent = NewMessageActivity.createIntentWithSubject(this, getString(R.string.lease_renewal_message_subject_ask_question))
		startActivity(intent)
	}

	/**
	 * Each listener keeps its activity, passes 500L to DebouncedClickListener and calls the
	 * matching private helper on each click it accepts.
	 */
	class DebouncedNextClickListener(private val activity: LeaseRenewalChooseTermActivity)
		: DebouncedClickListener(500L) {

		override fun onDebouncedClick(v: View) {
			activity.startAgreementActivity()
		}
	}

	class DebouncedAskQuestionClickListener(private val activity: LeaseRenewalChooseTermActivity)
		: DebouncedClickListener(500L) {

		override fun onDebouncedClick(v: View) {
			activity.openNewMessage()
		}
	}

	companion object {

		fun createIntent(context: Context): Intent {
			return Intent(context, LeaseRenewalChooseTermActivity::class.java)
		}
	}
}
