/*
 * Turns a list of deals into rows through ListAdapter, which diffs each submitted list against the
 * previous one and updates only the rows that changed, giving every row the same click callback.
 */
package com.garberen.android.ui.home.deals

import android.support.v7.recyclerview.extensions.ListAdapter
import android.support.v7.util.DiffUtil
import android.view.ViewGroup
import com.garberen.android.model.Deal
import com.garberen.android.util.inflate
import com.niido.niidomd.R

class DealsAdapter(private val onDealClick: (Deal) -> Unit) : ListAdapter<Deal, DealViewHolder>(diffCallback) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DealViewHolder {
        val view = parent.inflate(R.layout.row_deal)
        return DealViewHolder(view, onDealClick)
    }

    override fun onBindViewHolder(holder: DealViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    companion object {

        private val diffCallback = object : DiffUtil.ItemCallback<Deal>() {
            override fun areItemsTheSame(oldItem: Deal, newItem: Deal): Boolean {
                // Matching ids mean the same deal, so an edited deal is updated in place rather
                // than removed and reinserted.
                return oldItem.id == newItem.id
            }

            override fun areContentsTheSame(oldItem: Deal, newItem: Deal): Boolean {
                // Uses Deal's equality; when it reports a difference the row is rebound.
                return oldItem == newItem
            }
        }
    }
}
