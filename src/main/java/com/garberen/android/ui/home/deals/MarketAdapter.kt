package com.garberen.android.ui.home.deals

import android.view.ViewGroup
import com.garberen.android.model.Category
import com.garberen.android.model.Deal
import com.garberen.android.util.SingleItemAdapter
import com.garberen.android.util.inflate
import com.niido.niidomd.R

/**
 * The deals adapter also includes the deals header, which is managed by this adapter
 * as its single item, followed by the items of the given deals adapter.
 */
class MarketAdapter(
        dealsAdapter: DealsAdapter,
        private val onDealClick: (Deal) -> Unit,
        private val onCategorySelected: (Category) -> Unit
) : SingleItemAdapter<DealsHeaderViewHolder>() {

    /**
     * The header keeps its own copy of the featured deals and the categories, and rebinds whenever
     * either changes.
     */
    private var deals: List<Deal> = emptyList()

    fun setDeals(deals: List<Deal>?) {
        // Null updates and equal lists are ignored, which avoids rebinding the header for nothing.
        if (this.deals != deals && deals != null) {
            this.deals = deals
            // The header is always at position 0
            notifyItemChanged(0)
        }
    }

    private var categories: List<Category> = emptyList()

    fun setCategories(categories: List<Category>?) {
        if (this.categories != categories && categories != null) {
            this.categories = categories
            notifyItemChanged(0)
        }
    }

    init {
        // The deal cards are appended after the header item.
        addAdapter(dealsAdapter)
    }

    override fun createSingleItemViewHolder(parent: ViewGroup, viewType: Int): DealsHeaderViewHolder {
        val view = parent.inflate(R.layout.row_deals_header)
        return DealsHeaderViewHolder(view, onDealClick, onCategorySelected)
    }

    override fun bindSingleItem(holder: DealsHeaderViewHolder, position: Int) {
        // The header always receives both lists; either can be empty until data arrives.
        holder.bind(deals, categories)
    }
}
