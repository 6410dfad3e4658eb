/*
 * Builds one row for a card's row layout and returns it unattached, so callers add it themselves.
 * The icon and image show only when given. The options button hands the caller a confirm function
 * that removes this row from the layout passed in, which can set off the parent card's empty-state
 * switch.
 */
package com.garberen.android.ui.home.myunit.cards

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.garberen.android.util.inflate
import com.garberen.android.util.loadImage
import com.garberen.android.util.setTextOrHide
import com.garberen.android.util.setVisible
import com.niido.niidomd.R

object MyUnitRowCard {
    fun addRow(
        linearLayout: LinearLayout,
        title: String?,
        subtitle: String?,
        iconRes: Int? = null,
        imageUrl: String? = null,
        status: String? = null,
        showOptions: Boolean = true,
        onRemove: ((onConfirm: () -> Unit) -> Unit)? = null): View {
        // linearLayout is used for inflation and later removal, so the returned row must be added
        // to that same layout for the removal to take it out.
        val row = linearLayout.inflate(R.layout.my_unit_card_row)
        row.findViewById<TextView>(R.id.myUnitCardRowTitle).text = title
        row.findViewById<TextView>(R.id.myUnitCardRowSubtitle).text = subtitle
        row.findViewById<TextView>(R.id.myUnitCardRowStatus).setTextOrHide(status)
        row.findViewById<ImageView>(R.id.myUnitCardRowIcon).setVisible(iconRes != null)
        if (iconRes != null) {
            row.findViewById<ImageView>(R.id.myUnitCardRowIcon).setImageResource(iconRes)
        }
        // A null, empty or whitespace-only URL hides the image and skips loading.
        row.findViewById<ImageView>(R.id.myUnitCardRowImage).setVisible(!imageUrl.isNullOrBlank())
        if (!imageUrl.isNullOrBlank()) {
            row.findViewById<ImageView>(R.id.myUnitCardRowImage).loadImage(imageUrl)
        }
        row.findViewById<ImageButton>(R.id.myUnitCardRowOptionsButton).setVisible(showOptions)
        row.findViewById<ImageButton>(R.id.myUnitCardRowOptionsButton).setOnClickListener(
                OptionsClickListener(onRemove, linearLayout, row)
        )
        return row
    }

    private class OptionsClickListener(
        private val onRemove: ((() -> Unit) -> Unit)?,
        private val rowLayout: LinearLayout,
        private val rowView: View): View.OnClickListener {
        override fun onClick(view: View) {
            // With onRemove null, a click does nothing. Otherwise the caller decides whether and
            // when to call the passed function, for example after a delete dialog.
            onRemove?.invoke({ rowLayout.removeView(rowView)})
        }
    }
}
