/*
 * Feeds PurchaseOption values to a dropdown ArrayAdapter, wrapping each in PurchaseOptionItem so
 * the default row text is the option's name. Count and items come from a private list, not the
 * adapter's own storage, and each row view is tagged with its PurchaseOption.
 */
package com.garberen.android.ui.purchase

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import com.garberen.android.model.PurchaseOption

class PurchaseOptionAdapter(
    context: Context,
    purchaseOptions: List<PurchaseOption>
) : ArrayAdapter<PurchaseOptionAdapter.PurchaseOptionItem>(context, android.R.layout.simple_dropdown_item_1line) {

    class PurchaseOptionItem(val purchaseOption: PurchaseOption) {
        override fun toString() = purchaseOption.name
    }

    private val items = purchaseOptions.map { PurchaseOptionItem(it) }

    override fun getItem(position: Int) = getOptionAt(position)

    fun getOptionAt(position: Int) = items[position]

    override fun getCount(): Int = items.count()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = super.getView(position, convertView, parent)
        view.tag = items[position].purchaseOption
        return view
    }
}
