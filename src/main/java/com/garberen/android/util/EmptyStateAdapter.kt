/*
 * Subclasses supply only the footer's view holder, and the wrapper library places that footer
 * after the wrapped adapter's items. With the footer count fixed at one, the footer shows whether
 * or not the list has items.
 */
package com.garberen.android.util

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.h6ah4i.android.widget.advrecyclerview.headerfooter.AbstractHeaderFooterWrapperAdapter

/**
 * Wraps a list adapter and shows one footer row after its items.
 */
abstract class EmptyStateAdapter : AbstractHeaderFooterWrapperAdapter<RecyclerView.ViewHolder, RecyclerView.ViewHolder>() {

    fun wrapAdapter(adapter: RecyclerView.Adapter<*>) {
        setAdapter(adapter)
    }

    abstract fun onCreateFooterViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder

    override fun onCreateFooterItemViewHolder(parent: ViewGroup, viewType: Int) = onCreateFooterViewHolder(parent, viewType)

    /**
     * With a header count of zero, this is not reached.
     */
    override fun onCreateHeaderItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            throw UnsupportedOperationException("No header")

    override fun onBindHeaderItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}

    /**
     * Left empty, so the footer's content must come from onCreateFooterViewHolder.
     */
    override fun onBindFooterItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}

    override fun getHeaderItemCount() = 0

    override fun getFooterItemCount() = 1
}
