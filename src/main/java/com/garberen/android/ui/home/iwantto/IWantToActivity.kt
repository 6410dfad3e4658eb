/*
 * Shows a menu of actions for the current user and sends a tap on any action to the matching
 * screen, then closes itself. onCreate reads the user from the Application singleton, greets them
 * in the toolbar, shows only the actions whose feature flag the user has, and makes this activity
 * the click listener of each action view. onClick switches on the tapped view's action. Most
 * actions start another activity through its createIntent, while the payments portal opens the
 * building's URL in whatever app can view it. The activity finishes after every tap, even when
 * nothing was started.
 */
package com.garberen.android.ui.home.iwantto

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.LinearLayout
import androidx.core.view.children
import com.garberen.android.Application
import com.garberen.android.ui.authorizedentrants.NewAuthorizedEntrantActivity
import com.garberen.android.ui.authorizedentrants.NewVisitorActivity
import com.garberen.android.ui.home.bulletin.CreateCommunityPostActivity
import com.garberen.android.ui.maintenancerequests.MaintenanceRequestActivity
import com.garberen.android.ui.payments.ClickPayActivity
import com.garberen.android.ui.pets.PetListActivity
import com.garberen.android.ui.reservations.ReservableSpacesActivity
import com.garberen.android.ui.views.IWantToActionView
import com.garberen.android.util.CrashReporter
import com.garberen.android.util.TrackedActivity
import com.niido.niidomd.R

class IWantToActivity : TrackedActivity(), View.OnClickListener {

    override val screenName = "Actions"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_iwant_to)

        val application = Application.getInstance()
        val user = application.currentUser

        // The navigation icon behaves like the back button, so it leaves the menu without starting
        // anything.
        findViewById<Toolbar>(R.id.basicToolbar).apply {
            title = "Hi ${user.name}"
            setNavigationOnClickListener { onBackPressed() }
        }

        // Each action is VISIBLE only when the user has the named feature and is otherwise GONE,
        // which frees its space in the layout rather than leaving a gap; the feature strings must
        // match the keys the user model stores.
        findViewById<IWantToActionView>(R.id.iWantToActionMaintenanceRequest).visibility = if (user.hasFeature("maintenance")) View.VISIBLE else View.GONE
        findViewById<IWantToActionView>(R.id.iWantToActionBulletin).visibility = if (user.hasFeature("community")) View.VISIBLE else View.GONE
        findViewById<IWantToActionView>(R.id.iWantToActionReservation).visibility = if (user.hasFeature("reservable_spaces")) View.VISIBLE else View.GONE
        findViewById<IWantToActionView>(R.id.iWantToActionPaymentsPortal).visibility = if (user.hasFeature("payments_portal")) View.VISIBLE else View.GONE
        findViewById<IWantToActionView>(R.id.iWantToActionPayment).visibility = if (user.hasFeature("payments")) View.VISIBLE else View.GONE
        findViewById<IWantToActionView>(R.id.iWantToActionAuthorizedEntrant).visibility = if (user.hasFeature("authorized_entrants")) View.VISIBLE else View.GONE
        findViewById<IWantToActionView>(R.id.iWantToActionVisitor).visibility = if (user.hasFeature("visitors")) View.VISIBLE else View.GONE
        findViewById<IWantToActionView>(R.id.iWantToActionRegisterPet).visibility = if (user.hasFeature("pets")) View.VISIBLE else View.GONE

        // Only direct children of this layout that are IWantToActionView get the listener, so an
        // action view nested inside another container would not respond to taps.
        val actionsLayout = findViewById<LinearLayout>(R.id.iWantToActionsLayout)
        (actionsLayout.children.filter { it is IWantToActionView }).forEach { it.setOnClickListener(this) }
    }

    override fun onClick(v: View) {
        // The cast holds because onCreate attaches this listener only to IWantToActionView
        // instances; attaching it to any other view type would throw ClassCastException here.
        val iWantToActionView = v as IWantToActionView
        when (iWantToActionView.action) {
            IWantToActionView.Action.BULLETIN -> startActivity(CreateCommunityPostActivity.createIntent(this))
            IWantToActionView.Action.MAINTENANCE_REQUEST -> startActivity(MaintenanceRequestActivity.createIntent(this))
            IWantToActionView.Action.RESERVATION -> startActivity(ReservableSpacesActivity.createIntent(this))
            IWantToActionView.Action.PAYMENTS_PORTAL -> {
                val application = Application.getInstance()
                val building = application.currentBuilding
                val paymentPortalUrl = building.paymentPortalUrl
                val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse(paymentPortalUrl))
                // The check confirms that some installed app can handle the VIEW intent for this
                // URL; without it, startActivity would throw ActivityNotFoundException. When no
                // app matches, the URL is only logged and the user sees nothing.
                if (webIntent.resolveActivity(packageManager) != null) {
                    startActivity(webIntent)
                } else {
                    CrashReporter.logMessage("Unable to open payment portal url. Go fix it.", "error", mapOf("payment_portal_url" to paymentPortalUrl))
                }
            }
            IWantToActionView.Action.PAYMENT -> {
                val application = Application.getInstance()
                val user = application.currentUser
                // Unlike the other screens, the payment screen gets its target from the user's
                // clickpayRedirectUrl.
                startActivity(ClickPayActivity.createIntent(this, user.clickpayRedirectUrl))
            }
            IWantToActionView.Action.VISITOR -> startActivity(NewVisitorActivity.createIntent(this))
            IWantToActionView.Action.AUTHORIZED_ENTRANT -> startActivity(NewAuthorizedEntrantActivity.createIntent(this))
            IWantToActionView.Action.REGISTER_PET -> startActivity(PetListActivity.createIntent(this))
            // An action view with no action starts nothing, yet the menu still closes below.
            null -> {}
        }

        // Finishing after every branch keeps the menu off the back stack, so pressing back from
        // the launched screen skips this menu.
        finish()
    }

    companion object {
        /**
         * The intent carries no extras because onCreate reads the user and features from the
         * Application singleton.
         */
        fun createIntent(context: Context): Intent {
            return Intent(context, IWantToActivity::class.java)
        }
    }
}
