/*
 * Shows one deal in a grid row: bind stores the deal and fills the cover image and three text
 * views, and a tap anywhere on the row hands the most recently bound deal to the supplied
 * callback.
 */
package com.garberen.android.ui.home.deals

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.niido.niidomd.R
import com.garberen.android.model.Deal
import com.garberen.android.util.loadImage

class DealViewHolder(
        itemView: View,
        private val onDealClick: (Deal) -> Unit
) : RecyclerView.ViewHolder(itemView) {

    /**
     * Null until the first bind, so taps before any bind are ignored.
     */
    private var deal: Deal? = null

    init {
        itemView.setOnClickListener { if (deal != null) onDealClick(deal!!) }
    }

    fun bind(deal: Deal) {
        this.deal = deal
        itemView.findViewById<ImageView>(R.id.dealBackground).loadImage(deal.coverImageUrl)
        itemView.findViewById<TextView>(R.id.dealCategory).text = deal.category
        itemView.findViewById<TextView>(R.id.dealCompany).text = deal.company
        itemView.findViewById<TextView>(R.id.dealSubtitle).text = deal.subtitle
    }
}
