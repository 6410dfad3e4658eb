/*
 * Shows a static info screen with an up arrow and reveals one row for each app feature the current
 * user has. onCreate inflates the layout before showEnabledActions runs, because that method looks
 * up rows by id in the inflated views. The up arrow is handled in onOptionsItemSelected by going
 * back.
 */
package com.garberen.android.ui.home

import android.os.Bundle
import android.support.annotation.IdRes
import android.view.MenuItem
import android.view.View
import com.garberen.android.Application
import com.garberen.android.util.TrackedActivity
import com.garberen.android.util.setVisible
import com.niido.niidomd.R

class ActionsInfoActivity : TrackedActivity() {

    companion object

    private val title = "Actions Info"

    override val screenName get() = title

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_actions_info)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        showEnabledActions()
    }

    /**
     * Does nothing when there is no current user. Each row is paired with a feature key, for
     * example the bulletin row with "community". Rows whose feature the user lacks are not
     * touched, so they keep the visibility set in the layout.
     */
    private fun showEnabledActions() {
        val user = Application.getInstance().getCurrentUser()

        user?.let {
            fun showIfEnabled(@IdRes viewId: Int, appFeature: String) {
                if (user.hasFeature(appFeature)) {
                    findViewById<View>(viewId)?.setVisible(true)
                }
            }

            showIfEnabled(R.id.action_info_marketplace, "marketplace")
            showIfEnabled(R.id.action_info_maintenance, "maintenance")
            showIfEnabled(R.id.action_info_visitors, "visitors")
            showIfEnabled(R.id.action_info_authorized_entrants, "authorized_entrants")
            showIfEnabled(R.id.action_info_bulletin_board, "community")
            showIfEnabled(R.id.action_info_reservations, "reservable_spaces")
            showIfEnabled(R.id.action_info_message_to_management, "two_way_messaging")
            showIfEnabled(R.id.action_info_payment, "payments_portal")
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }
}
