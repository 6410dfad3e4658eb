/*
 * Shows a lease renewal agreement web page for one term option and opens the signature screen once
 * the user ticks a checkbox and taps sign. The term option id arrives as an intent extra built by
 * createIntent. If that extra is missing, the activity logs and closes. When the signature screen
 * returns RESULT_OK, this screen passes RESULT_OK up and finishes, which also closes the
 * choose-term screen that listens on the same request code.
 */
package com.garberen.android.ui.leaserenewal

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import com.garberen.android.Application
import com.garberen.android.api.Headers
import com.garberen.android.util.CrashReporter
import com.garberen.android.util.DebouncedClickListener
import com.garberen.android.util.TrackedActivity
import com.niido.niidomd.R

class LeaseRenewalAgreementActivity : TrackedActivity() {

	override val screenName = ""

	override val shouldTrackScreen: Boolean
		get() = false

	/**
	 * Assigned in onCreate before the sign listener is set up; startSignatureActivity reads it.
	 */
	private lateinit var termOptionId: String

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_lease_renewal_agreement)

		// A missing extra and a non-String value both become null through the safe cast, so either
		// one ends the activity before any views are wired.
		val termId = intent?.extras?.get(EXTRA_TERM_OPTION_ID) as? String
		if (termId == null) {
			CrashReporter.logMessage("${this.javaClass.simpleName} started with invalid or missing extra $EXTRA_TERM_OPTION_ID")
			finish()
			return
		}
		this.termOptionId = termId

		val toolbar = findViewById<Toolbar>(R.id.basicToolbar)
		toolbar.setTitle(R.string.lease_renewal_agreement_title)
		toolbar.setNavigationOnClickListener { onBackPressed() }

		val webView = findViewById<WebView>(R.id.leaseRenewalAgreementWebView)
		webView.loadUrl(buildAgreementUrl(termId), Headers.getPartialHeaders())

		val understandCheckbox = findViewById<CheckBox>(R.id.leaseRenewalUnderstandCheckbox)
		// Ticking the checkbox enables the sign button, and unticking disables it again.
		understandCheckbox.setOnCheckedChangeListener { _, isChecked ->
			val signButton = findViewById<Button>(R.id.leaseRenewalAgreementSignButton)
			signButton.isEnabled = isChecked
		}

		val signButton = findViewById<Button>(R.id.leaseRenewalAgreementSignButton)
		signButton.setOnClickListener(DebouncedAgreementClickListener(activity = this))
	}

	private fun buildAgreementUrl(termOptionId: String): String {
		// The base URL is joined to the path with no separator, and the id goes in as is: base
		// "B/" with id "7" gives "B/api/lease_renewals/agreement_webview?id=7".
		return "${Application.getInstance().baseUrl}api/lease_renewals/agreement_webview?id=$termOptionId"
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		// Only a successful result on the shared request code is forwarded to the caller; anything
		// else goes to the default handling.
		if (requestCode == LEASE_RENEWAL_REQUEST_CODE && resultCode == RESULT_OK) {
			setResult(RESULT_OK)
			finish()
		} else {
			super.onActivityResult(requestCode, resultCode, data)
		}
	}

	private fun startSignatureActivity() {
		val intent = LeaseRenewalSignatureActivity.createIntent(this, this.termOptionId)
		startActivityForResult(intent, LEASE_RENEWAL_REQUEST_CODE)
	}

	/**
	 * Passes 500L to DebouncedClickListener; each click it accepts opens the signature screen for
	 * the stored term option.
	 */
	class DebouncedAgreementClickListener(private val activity: LeaseRenewalAgreementActivity)
		: DebouncedClickListener(500L) {

		override fun onDebouncedClick(v: View) {
			activity.startSignatureActivity()
		}
	}

	companion object {
		private const val EXTRA_TERM_OPTION_ID = "extras.term_id"

		fun createIntent(context: Context, termOptionId: String): Intent {
			return Intent(context, LeaseRenewalAgreementActivity::class.java)
					.putExtra(EXTRA_TERM_OPTION_ID, termOptionId)
		}
	}
}

/**
 * Shared by both renewal screens, both as the request code they start with and as the code they
 * check in onActivityResult.
 */
internal const val LEASE_RENEWAL_REQUEST_CODE = 100
