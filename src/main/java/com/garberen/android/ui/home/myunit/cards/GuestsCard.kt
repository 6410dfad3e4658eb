/*
 * Renders a guests card into a parent LinearLayout, one row per visitor, and lets the user archive
 * guests who have not checked in. Rows are built by MyUnitRowCard.addRow inside the card's
 * myUnitCardRowLayout. The row callback runs showDeleteDialog, which sends an
 * ArchiveVisitorsRequest only from the lambda it gives to MyUnitCard.showDeleteDialog.
 */
package com.garberen.android.ui.home.myunit.cards

import android.content.Context
import android.widget.LinearLayout
import android.widget.Toast
import com.garberen.android.api.ApiRequest
import com.garberen.android.api.visitor.ArchiveVisitorsRequest
import com.garberen.android.model.Visitor
import com.garberen.android.util.Util
import com.niido.niidomd.R
import org.json.JSONObject

object GuestsCard {

    fun renderCard(
        guests: List<Visitor>,
        linearLayout: LinearLayout,
        onAddClick: () -> Unit
    ) {
        val cardLayout = MyUnitCard.addCard(
            linearLayout,
            R.string.my_unit_card_title_guests,
            emptyTextRes = R.string.my_unit_card_empty_text_guests,
            iconRes = R.drawable.card_background_guests,
            onAddClick = onAddClick,
            isEmpty = guests.isEmpty()
        )
        linearLayout.addView(cardLayout)

        for (guest in guests) {
            // Unlike the authorized entrant rows, the title here is the raw name with no trimming.
            val title = guest.name
            // Checked-in guests show their check-in time as formatted by Util.formatDate, and
            // guests with no checkedInAt show the invited string instead.
            val subtitle = if (guest.checkedInAt != null) Util.formatDate(guest.checkedInAt)
            else cardLayout.context.getString(R.string.my_unit_invited)
            val rowLayout = cardLayout.findViewById<LinearLayout>(R.id.myUnitCardRowLayout)
            // Options appear only while checkedInAt is null, so checked-in guests cannot be
            // archived from this card.
            val row = MyUnitRowCard.addRow(
                rowLayout,
                title, subtitle,
                R.drawable.ic_guests_small,
                showOptions = guest.checkedInAt == null
            ) {
                showDeleteDialog(cardLayout.context, guest, it)
            }
            cardLayout.findViewById<LinearLayout>(R.id.myUnitCardRowLayout)
                .addView(row)
        }
    }

    private fun showDeleteDialog(context: Context, guest: Visitor, removeRowLayout: () -> Unit) {
        // On failure only a toast is shown and the row stays, while on success the row-removal
        // function runs after the toast.
        val request = ArchiveVisitorsRequest(guest.id, object : ApiRequest.Callback {
            override fun onSuccess(jsonResult: JSONObject) {
                Toast.makeText(context, R.string.message_my_unit_visitor_delete_success, Toast.LENGTH_SHORT).show()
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
        MyUnitCard.showDeleteDialog(context, R.string.my_unit_card_dialog_delete_guest) { request.send() }
    }
}
