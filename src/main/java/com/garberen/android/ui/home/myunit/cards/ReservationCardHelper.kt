/*
 * Builds the reservations card for the My Unit screen. addReservationCard creates the card through
 * MyUnitCard, appends it to the given layout, then fills the card's row layout with one row per
 * reservation followed by one row per checked-out rentable. Reservation rows get an options action
 * that opens a dialog to either edit the reservation as a calendar event or delete it through the
 * API. Rentable rows get no options. A successful delete calls the row's removal callback, which
 * takes that row off the card.
 */
package com.garberen.android.ui.home.myunit.cards

import android.content.Context
import android.content.Intent
import android.provider.CalendarContract
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.garberen.android.api.ApiRequest
import com.garberen.android.api.reservation.DeleteReservationRequest
import com.garberen.android.model.Reservation
import com.garberen.android.model.UserRentable
import com.garberen.android.util.Util
import com.niido.niidomd.R
import org.json.JSONObject

object ReservationCardHelper {

    /**
     * Add reservations card with its associated rows
     */
    fun addReservationCard(
        reservations: List<Reservation>,
        userRentables: List<UserRentable>,
        linearLayout: LinearLayout,
        onAddClick: () -> Unit
    ) {
        // Add card to layout
        val reservationCard = MyUnitCard.addCard(
            linearLayout = linearLayout,
            titleRes = R.string.my_unit_card_title_reservations,
            emptyTextRes = R.string.my_unit_card_empty_text_reservations,
            iconRes = R.drawable.card_background_reservations,
            onAddClick = onAddClick,
            isEmpty = reservations.isEmpty() && userRentables.isEmpty()
        )
        // The card is attached before any rows are added. The isEmpty flag above is true only when
        // both lists are empty, so a card that holds only rentables is not flagged as empty.
        linearLayout.addView(reservationCard)

        // Reservations are added first, so their rows always sit above the rentable rows.
        addReservationRows(reservations, reservationCard)
        addUserRentableRows(userRentables, reservationCard)
    }

    private fun addReservationRows(reservations: List<Reservation>, reservationCard: View) {
        // Add reservation rows to card
        reservations.forEach { reservation ->
            val startEndTimeText = if (reservation.overnight) {
                // Overnight reservations show both start and end; all others show only the start.
                Util.formatStartAndEnd(reservation.startsAt, reservation.endsAt)
            } else {
                Util.formatStart(reservation.startsAt)
            }

            // The lambda passed as onRemove receives a removeRow callback. It is handed on to the
            // dialog and held there until a delete succeeds.
            val reservationRow = MyUnitRowCard.addRow(
                reservationCard.findViewById<LinearLayout>(R.id.myUnitCardRowLayout),
                title = reservation.reservableSpaceName,
                subtitle = startEndTimeText,
                iconRes = R.drawable.ic_reservations_small,
                onRemove = { removeRow ->
                    val context = reservationCard.context

                    showOptionsDialog(context, reservation, removeRow)
                }
            )
            reservationCard.findViewById<LinearLayout>(R.id.myUnitCardRowLayout).addView(reservationRow)
        }

    }

    private fun addUserRentableRows(userRentables: List<UserRentable>, reservationCard: View) {
        // Rentable rows are built with showOptions = false, so they offer no edit or delete. Their
        // title joins name and label with a single space.
        userRentables.forEach { userRentable ->
            val reservationRow = MyUnitRowCard.addRow(
                reservationCard.findViewById<LinearLayout>(R.id.myUnitCardRowLayout),
                title = userRentable.name + " " + userRentable.label,
                subtitle = Util.formatCheckedOutAt(userRentable.checkedOutAt),
                iconRes = R.drawable.ic_reservations_small,
                showOptions = false
            )
            reservationCard.findViewById<LinearLayout>(R.id.myUnitCardRowLayout).addView(reservationRow)
        }
    }

    private fun showOptionsDialog(
        context: Context,
        reservation: Reservation,
        removeRow: () -> Unit
    ) {
        MaterialDialog.Builder(context)
            .title(reservation.reservableSpaceName)
            .items(R.array.my_unit_reservation_options)
            .itemsCallback(MaterialDialog.ListCallback { _, _, which, _ ->
                when (which) {
                    // The value of which is the position in R.array.my_unit_reservation_options
                    // and is matched against the Options constants. A position matching neither
                    // constant does nothing.
                    Options.EDIT -> {
                        // This starts a calendar edit screen prefilled with the start and end in
                        // epoch milliseconds and with the space name. Nothing is sent to the API
                        // on this path.
                        val intent = Intent(Intent.ACTION_EDIT).apply {
                            type = "vnd.android.cursor.item/event"
                            putExtra("allDay", false)
                            putExtra("beginTime", reservation.startsAt.timeInMillis)
                            putExtra("endTime", reservation.endsAt.timeInMillis)
                            putExtra(CalendarContract.Events.TITLE, reservation.reservableSpaceName)
                        }
                        ContextCompat.startActivity(context, intent, null)
                    }
                    Options.DELETE -> {
                        val deleteReservationRequest = DeleteReservationRequest(reservation.id, object : ApiRequest.Callback {
                            override fun onSuccess(jsonResult: JSONObject) {
                                Toast.makeText(context, R.string.message_my_unit_reservation_delete_success, Toast.LENGTH_SHORT).show()
                                // The row is removed only after the delete request reports
                                // success.
                                removeRow()
                            }

                            override fun onFailure(
                                responseCode: Int?,
                                errorMessage: String?,
                                failedRequest: ApiRequest,
                                response: JSONObject?
                            ) {
                                // On failure the row stays in place and only a toast is shown.
                                Toast.makeText(context, R.string.message_delete_action_failure, Toast.LENGTH_SHORT).show()
                            }
                        })
                        deleteReservationRequest.send()
                    }
                }
            }).show()
    }

    /**
     * These are positions in R.array.my_unit_reservation_options, so reordering that array changes
     * which action each option triggers.
     */
    object Options {
        const val EDIT = 0
        const val DELETE = 1
    }

}
