/*
 * Shows the list of reservable spaces and sends a tapped space to one of several flows. onCreate
 * sets up the toolbar, ties the activity-scoped ReservablesViewModel's loading and error data to a
 * progress view and toasts, and adds the list fragment on first creation only. Taps arrive through
 * onReservableSpaceClick: a space that disallows resident reservations leads to phone handling,
 * and any other space opens a payment web page inside this activity, an overnight activity started
 * for result, or a regular reservation activity. Back presses step through the web page's history
 * first and close the activity once only the list remains.
 */
package com.garberen.android.ui.reservations

import android.app.Activity
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import com.garberen.android.model.ReservableSpace
import com.garberen.android.ui.events.WebViewFragment
import com.garberen.android.util.PhoneUtils
import com.garberen.android.util.TrackedActivity
import com.garberen.android.util.showToast
import com.niido.niidomd.R
import kotlinx.android.synthetic.main.activity_reservable_space.*

class ReservableSpacesActivity : TrackedActivity(), ReservablesFragment.OnReservableSpaceClickListener {

    companion object {
        fun createIntent(context: Context) = Intent(context, ReservableSpacesActivity::class.java)
    }

    override val screenName = ""
    override val shouldTrackScreen = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reservable_space)

        basicToolbar.setTitle(R.string.activity_title_reservable_spaces)
        basicToolbar.setNavigationOnClickListener {
            onBackPressed()
        }

        // Scoped to this activity so it outlives configuration changes, and the observers below
        // report loading and errors from any caller of getReservables on the same instance.
        val viewModel = ViewModelProviders.of(this).get(ReservablesViewModel::class.java)
        observeViewModel(viewModel)

        // After recreation the fragment manager restores the list fragment itself, so adding it
        // again would stack a duplicate.
        if (savedInstanceState == null) {
            val fragment = ReservablesFragment.newInstance()
            // The list goes on the back stack, so while it is the only screen the entry count is
            // 1, which onBackPressed relies on.
            supportFragmentManager.beginTransaction()
                .add(R.id.reservableSpacesContent, fragment, "FRAG_TAG_RESERVABLES")
                .addToBackStack("reservables")
                .commit()
        }
    }

    override fun onBackPressed() {
        val paymentRequiredFragment = supportFragmentManager.findFragmentByTag("FRAG_TAG_PAYMENT_REQUIRED")
        // Looked up by the tag given in openReservationFlow, so back walks the payment page's own
        // history before leaving it.
        if (paymentRequiredFragment is WebViewFragment && paymentRequiredFragment.canGoBack()) {
            paymentRequiredFragment.goBack()
        } else if (supportFragmentManager.backStackEntryCount == 1) {
            finish()
        } else {
            super.onBackPressed()
        }
    }

    private fun observeViewModel(viewModel: ReservablesViewModel) {
        viewModel.loading.observe(this, Observer<Boolean> {
            // Comparing with true treats a null value as not loading.
            reservableSpacesLoading.visibility = if (it == true) View.VISIBLE else View.GONE
        })

        viewModel.errorEvents.observe(this, Observer<String?> {
            showToast(it)
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request code 100 matches the overnight launch in openReservationFlow; a cancelled result
        // keeps the list open.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            // Just finish if a user succesfully creates an overnight reservation
            finish()
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onReservableSpaceClick(reservableSpace: ReservableSpace) {
        if (reservableSpace.disallowResidentReservations) {
            dialOrCopyPhoneNumber(reservableSpace)
        } else {
            openReservationFlow(reservableSpace)
        }
    }

    private fun dialOrCopyPhoneNumber(reservableSpace: ReservableSpace) {
        if (PhoneUtils.hasPhoneService(this)) {
            // Both branches require a phone number on spaces that disallow resident reservations,
            // and the !! throws when it is null.
            startActivity(PhoneUtils.createDialIntent(reservableSpace.phone!!))
        } else {
            PhoneUtils.copyPhoneNumber(this, reservableSpace.phone!!)
            Toast.makeText(this, R.string.phone_number_copied_to_clipboard, Toast.LENGTH_SHORT).show()
        }
    }

    private fun openReservationFlow(reservableSpace: ReservableSpace) {
        // The tag and back stack entry let onBackPressed find this page and pop it back to the
        // list; a blank URL falls through to the other flows.
        if (reservableSpace.mindbodyClientOnly && !reservableSpace.cannotPurchaseUrl.isNullOrEmpty()) {
            supportFragmentManager.beginTransaction()
                .add(R.id.reservableSpacesContent, WebViewFragment.newInstance(reservableSpace.cannotPurchaseUrl, "Reservation Payment Required Nonmember"), "FRAG_TAG_PAYMENT_REQUIRED")
                .addToBackStack("reservation_payment_required")
                .commit()

        } else if (reservableSpace.overnightSpace) {
            startActivityForResult(OvernightReservationActivity.createIntent(this, reservableSpace), 100)
        } else {
            startActivity(ReservationActivity.createIntent(this, reservableSpace))
        }
    }
}
