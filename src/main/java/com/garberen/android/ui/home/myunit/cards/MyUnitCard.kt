/*
 * Provides the card shell that the other cards share. addCard inflates a titled card with a row
 * layout, an empty-state text and a background icon, then returns it without adding it; callers
 * attach it and fill its row layout. A hierarchy listener switches the card to its empty state
 * once its last row is removed. showDeleteDialog asks for confirmation and runs the given callback
 * on the positive button.
 */
package com.garberen.android.ui.home.myunit.cards

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.garberen.android.util.inflate
import com.garberen.android.util.setVisible
import com.niido.niidomd.R

object MyUnitCard {
    fun showDeleteDialog(
        context: Context,
        titleRes: Int,
        onDelete: () -> Unit) {
        // Only the Delete button runs onDelete; the cancel button has no callback attached.
        MaterialDialog.Builder(context)
            .content(titleRes)
            .positiveText(R.string.delete)
            .negativeText(android.R.string.cancel)
            .onPositive(DeleteDialogCallback(onDelete))
            .show()
    }

    fun addCard(
        linearLayout: LinearLayout,
        titleRes: Int? = null,
        title: String? = null,
        emptyTextRes: Int? = null,
        iconRes: Int? = null,
        onAddClick: () -> Unit = {},
        showAddButton: Boolean = true,
        isEmpty: Boolean): View {
        val card = linearLayout.inflate(R.layout.my_unit_card)
        // titleRes takes precedence over title; if both are null, the title text is set to null.
        if (titleRes != null) {
            card.findViewById<TextView>(R.id.myUnitCardTitle).text =
                    card.context.getString(titleRes)
        } else {
            card.findViewById<TextView>(R.id.myUnitCardTitle).text = title
        }
        if (emptyTextRes != null) {
            card.findViewById<TextView>(R.id.myUnitCardEmptyText).text =
                    card.context.getString(emptyTextRes)
        }
        card.findViewById<ImageButton>(R.id.myUnitCardAddButton).setOnClickListener(AddClickListener(onAddClick))
        card.findViewById<ImageButton>(R.id.myUnitCardAddButton).setVisible(showAddButton)
        // isEmpty picks one of two states: either the row layout shows, or the empty text and
        // background icon show instead.
        card.findViewById<LinearLayout>(R.id.myUnitCardRowLayout).setVisible(!isEmpty)
        card.findViewById<TextView>(R.id.myUnitCardEmptyText).setVisible(isEmpty)
        card.findViewById<ImageView>(R.id.myUnitCardBackgroundIcon).setVisible(isEmpty)
        // onChildViewAdded does nothing, so the state chosen by isEmpty stays until a removal
        // empties the row layout.
        card.findViewById<LinearLayout>(R.id.myUnitCardRowLayout).setOnHierarchyChangeListener(
                RowHierarchyListener(card)
        )
        if (iconRes != null) {
            card.findViewById<ImageView>(R.id.myUnitCardBackgroundIcon).setImageResource(iconRes)
        }
        return card
    }

    private class DeleteDialogCallback(private val onDelete: () -> Unit): MaterialDialog.SingleButtonCallback {
        override fun onClick(dialog: MaterialDialog, action: DialogAction) {
            onDelete()
        }
    }

    private class AddClickListener(private val onAddClick: () -> Unit): View.OnClickListener {
        override fun onClick(view: View) {
            onAddClick()
        }
    }

    /**
     * Views are looked up from the card on each event.
     */
    private class RowHierarchyListener(private val card: View): ViewGroup.OnHierarchyChangeListener {
        override fun onChildViewAdded(parent: View?, child: View?) {}

        override fun onChildViewRemoved(parent: View, child: View) {
            // This runs after every removal. Removing the second-to-last row changes nothing,
            // while removing the last one (count 0) shows the empty state.
            if (card.findViewById<LinearLayout>(R.id.myUnitCardRowLayout).childCount == 0) {
                card.findViewById<LinearLayout>(R.id.myUnitCardRowLayout).setVisible(false)
                card.findViewById<TextView>(R.id.myUnitCardEmptyText).setVisible(true)
                card.findViewById<ImageView>(R.id.myUnitCardBackgroundIcon).setVisible(true)
            }
        }
    }
}
