/*
 * Renders the maintenance requests card with one read-only row per request and forwards row taps
 * to the caller. Each row passes the request's status to MyUnitRowCard.addRow and shows the
 * creation timestamp from Util.calendarToMyUnitTimestamp together with the summary.
 */
package com.garberen.android.ui.home.myunit.cards

import android.widget.LinearLayout
import com.garberen.android.model.MaintenanceRequest
import com.garberen.android.util.Util
import com.niido.niidomd.R

object MaintenanceRequestsCard {

    fun renderCard(
        maintenanceRequests: List<MaintenanceRequest>,
        linearLayout: LinearLayout,
        onAddClick: () -> Unit,
        onMaintenanceRequestClick: (MaintenanceRequest) -> Unit
    ) {
        val cardLayout = MyUnitCard.addCard(
            linearLayout,
            R.string.my_unit_card_title_maintenance_requests,
            emptyTextRes = R.string.my_unit_card_empty_text_maintenance_requests,
            iconRes = R.drawable.card_background_maintenance_requests,
            onAddClick = onAddClick,
            isEmpty = maintenanceRequests.isEmpty()
        )
        linearLayout.addView(cardLayout)

        for (maintenanceRequest in maintenanceRequests) {
            val rowLayout = cardLayout.findViewById<LinearLayout>(R.id.myUnitCardRowLayout)
            val subtitle = Util.calendarToMyUnitTimestamp(maintenanceRequest.createdAt)
            val summary = maintenanceRequest.summary
            // showOptions is false and no options callback is given, so these rows have no delete
            // path. The timestamp goes in as the first text and the summary as the second.
            val row = MyUnitRowCard.addRow(
                rowLayout,
                subtitle, summary,
                status = maintenanceRequest.status,
                showOptions = false
            )
            cardLayout.findViewById<LinearLayout>(R.id.myUnitCardRowLayout).addView(row)
            // Each listener captures its own maintenanceRequest from the loop, so a tap reports
            // the request that belongs to that row.
            row.setOnClickListener {
                onMaintenanceRequestClick(maintenanceRequest)
            }
        }
    }
}
