/*
 * Adds a rent card that is never in the empty state and holds exactly one row; its add button
 * shows only when showAddButton is true.
 */
package com.garberen.android.ui.home.myunit.cards

import android.widget.LinearLayout
import com.garberen.android.model.RentCardData
import com.niido.niidomd.R

object RentCard {
    fun addRentCard(
        rentCardData: RentCardData,
        linearLayout: LinearLayout,
        showAddButton: Boolean,
        onAddClick: () -> Unit) {
        val card = MyUnitCard.addCard(linearLayout,
                titleRes = R.string.my_unit_card_title_rent,
                onAddClick = onAddClick,
                showAddButton = showAddButton,
                isEmpty = false)
        linearLayout.addView(card)
        MyUnitRowCard.addRow(card.findViewById(R.id.myUnitCardRowLayout),
                rentCardData.dueAsOf,
                "$" + rentCardData.value,
                iconRes = R.drawable.ic_pay,
                showOptions = false).let {
            card.findViewById<LinearLayout>(R.id.myUnitCardRowLayout).addView(it)
        }
    }
}
