/*
 * Inflates the lease renewal card, fills in its due date and wires the details button to the
 * caller's callback.
 */
package com.garberen.android.ui.home.myunit.cards

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.garberen.android.model.LeaseRenewal
import com.garberen.android.util.DebouncedClickListener
import com.garberen.android.util.inflate
import com.niido.niidomd.R
import java.text.SimpleDateFormat
import java.util.Locale

object LeaseRenewalCard {

    /**
     * Formats dates as unpadded month/day in the US locale, and this one formatter instance is
     * shared by every renderCard call.
     */
    private val shortDateFormat = SimpleDateFormat("M/d", Locale.US)

    fun renderCard(
        leaseRenewal: LeaseRenewal,
        linearLayout: LinearLayout,
        onDetailsClick: () -> Unit
    ) {
        val cardLayout = linearLayout.inflate(R.layout.my_unit_card_lease_renewal)
        linearLayout.addView(cardLayout)

        val dueDate = shortDateFormat.format(leaseRenewal.dueAt)
        val dueByTextView = cardLayout.findViewById<TextView>(R.id.leaseRenewalDueBy)
        // The formatted dueAt is passed as the argument of the due-by string resource.
        dueByTextView.text = cardLayout.context.getString(R.string.my_unit_card_lease_renewal_due_by, dueDate)

        val detailsButton = cardLayout.findViewById<Button>(R.id.leaseRenewalDetailsButton)
        // Clicks reach onDetailsClick only through onDebouncedClick of a DebouncedClickListener
        // constructed with 500L.
        detailsButton.setOnClickListener(object : DebouncedClickListener(500L) {
            override fun onDebouncedClick(v: View) {
                onDetailsClick()
            }
        })
    }
}
