/*
 * A bottom sheet dialog that lists guest options as tappable text rows and reports the chosen
 * option to a callback. The caller must show the sheet and wait until its view exists before
 * calling showGuestOptions.
 */
package com.garberen.android.ui.events

import android.os.Bundle
import android.support.design.widget.BottomSheetDialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.garberen.android.model.GuestOption
import com.niido.niidomd.R

class GuestOptionsSheet : BottomSheetDialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.bottom_sheet_dialog_fragment_guest_options, container, false)
    }

    fun showGuestOptions(guestOptions: List<GuestOption>, onGuestOptionSelected: (GuestOption) -> Unit) {
        // Returns without adding rows when called before the view is created or after it is gone.
        val view = view ?: return
        guestOptions.forEach { option ->
            val row = layoutInflater.inflate(R.layout.row_guest_option,
                view.findViewById<LinearLayout>(R.id.bsGuestOptionsList), false) as TextView
            view.findViewById<LinearLayout>(R.id.bsGuestOptionsList).addView(row)
            row.text = option.display
            // A tap only calls the callback; nothing here dismisses the sheet.
            row.setOnClickListener {
                onGuestOptionSelected(option)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        fun newInstance(): GuestOptionsSheet {
            return GuestOptionsSheet()
        }
    }
}
