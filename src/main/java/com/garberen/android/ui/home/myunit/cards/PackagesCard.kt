/*
 * Adds a packages card with one row per package, or the empty state when the list is empty. The
 * card has no add button and its rows have no options, so nothing here removes a row.
 */
package com.garberen.android.ui.home.myunit.cards

import android.widget.LinearLayout
import com.garberen.android.model.Package
import com.garberen.android.util.DensityUtils
import com.niido.niidomd.R

object PackagesCard {
    fun addPackagesCard(
        packages: List<Package>,
        linearLayout: LinearLayout) {
        val card = MyUnitCard.addCard(linearLayout,
                titleRes = R.string.my_unit_card_title_packages,
                emptyTextRes = R.string.my_unit_card_empty_text_packages,
                iconRes = R.drawable.card_background_packages,
                showAddButton = false,
                isEmpty = packages.isEmpty())
        linearLayout.addView(card)
        for (packageItem in packages) {
            // The subtitle is the formatted arrival date; a non-blank description is appended
            // after " - ", so a description "Box" gives the date followed by " - Box".
            var subtitle = DensityUtils.formatDate(packageItem.arrivedAt)
            if (!packageItem.description.isNullOrBlank()) {
                subtitle += " - ${packageItem.description}"
            }
            MyUnitRowCard.addRow(
                    card.findViewById(R.id.myUnitCardRowLayout),
                    packageItem.vendor,
                    subtitle,
                    iconRes = R.drawable.ic_package,
                    showOptions = false).let {
                card.findViewById<LinearLayout>(R.id.myUnitCardRowLayout).addView(it)
            }
        }
    }
}
