/*
 * Renders a card listing authorized entrants into a parent LinearLayout, one row per entrant, and
 * lets the user archive entrants who have not checked in. renderCard adds the card through
 * MyUnitCard.addCard, then fills the card's myUnitCardRowLayout container with rows from
 * MyUnitRowCard.addRow. A row's options callback leads to showDeleteDialog. That method builds an
 * ArchiveVisitorsRequest but sends it only from the lambda it gives to
 * MyUnitCard.showDeleteDialog.
 */
package com.garberen.android.ui.home.myunit.cards

import android.content.Context
import android.widget.LinearLayout
import android.widget.Toast
import com.garberen.android.api.ApiRequest
import com.garberen.android.api.visitor.ArchiveVisitorsRequest
import com.garberen.android.model.AuthorizedEntrant
import com.niido.niidomd.R
import org.json.JSONObject

object AuthorizedEntrantsCard {

    fun renderCard(
        authorizedEntrants: List<AuthorizedEntrant>,
        linearLayout: LinearLayout,
        onAddClick: () -> Unit
    ) {
        // An empty list still adds the card, with isEmpty true, and the loop below then adds no
        // rows.
        val cardLayout = MyUnitCard.addCard(
            linearLayout,
            R.string.my_unit_card_title_authorized_entrants,
            emptyTextRes = R.string.my_unit_card_empty_text_authorized_entrants,
            iconRes = R.drawable.card_background_authorized_entrants,
            onAddClick = onAddClick,
            isEmpty = authorizedEntrants.isEmpty()
        )
        linearLayout.addView(cardLayout)

        for (entrant in authorizedEntrants) {
            val title = cardLayout.context.getString(
                R.string.formatted_my_unit_authorized_entrant_name_company,
                entrant.name.trim(),
                entrant.company.trim()
            )
            // The status comes from checkedInAt alone: null gives the invited string and any value
            // gives the checked-in string, followed by the entrant's entryDates.
            val subtitle = cardLayout.context.getString(
                R.string.formatted_my_unit_authorized_entrant_entry_dates,
                if (entrant.checkedInAt == null) cardLayout.context.getString(R.string.my_unit_invited) else cardLayout.context.getString(R.string.my_unit_checked_in),
                entrant.entryDates
            )
            val rowLayout = cardLayout.findViewById<LinearLayout>(R.id.myUnitCardRowLayout)
            // showOptions is true only for entrants with no checkedInAt, so only those rows get a
            // path to deletion. The function the callback receives is passed on as the row-removal
            // step.
            val row = MyUnitRowCard.addRow(
                rowLayout,
                title, subtitle,
                R.drawable.ic_authorized_entrant_small,
                showOptions = entrant.checkedInAt == null
            ) {
                showDeleteDialog(cardLayout.context, entrant, it)
            }
            cardLayout.findViewById<LinearLayout>(R.id.myUnitCardRowLayout)
                .addView(row)
        }
    }

    private fun showDeleteDialog(context: Context, entrant: AuthorizedEntrant, removeRowLayout: () -> Unit) {
        // Building the request does not send it. On success the toast shows first and then the
        // row-removal function runs, while a failure only shows a toast and leaves the row in
        // place.
        val request = ArchiveVisitorsRequest(entrant.id, object : ApiRequest.Callback {
            override fun onSuccess(jsonResult: JSONObject) {
                Toast.makeText(context, R.string.message_my_unit_authorized_entrant_delete_success, Toast.LENGTH_SHORT).show()
                removeRowLayout()
            }

            override fun onFailure(
                errorCode: Int?,
                errorMessage: String?,
                failedRequest: ApiRequest,
                response: JSONObject?
            ) {
                Toast.makeText(context, R.string.message_delete_action_failure, Toast.LENGTH_SHORT).show()
            }
        })
        MyUnitCard.showDeleteDialog(context, R.string.my_unit_card_dialog_delete_authorized_entrant) { request.send() }
    }
}
