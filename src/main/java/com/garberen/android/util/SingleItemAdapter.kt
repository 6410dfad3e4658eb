/*
 * Positions below getSingleItemCount belong to the subclass's item, and every later position maps
 * to the inner adapter by subtracting that count. The observer registered in addAdapter shifts the
 * inner adapter's change events up by the same count, so RecyclerView sees positions that match
 * getItemCount. Until addAdapter is called, the count covers only the single item.
 */
package com.garberen.android.util

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

/**
 * Shows its own single item (or none) in front of the items of an inner adapter, which it takes
 * over with addAdapter; the inner adapter's changes are passed on shifted past the single item.
 */
abstract class SingleItemAdapter<VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>? = null

    /**
     * Shifts each inner event past the single item; with one single item, an inner insert at 0 is
     * reported at 1.
     */
    private val innerObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() = notifyDataSetChanged()

        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) =
            notifyItemRangeChanged(positionStart + getSingleItemCount(), itemCount)

        override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) =
            notifyItemRangeChanged(positionStart + getSingleItemCount(), itemCount, payload)

        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) =
            notifyItemRangeInserted(positionStart + getSingleItemCount(), itemCount)

        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) =
            notifyItemRangeRemoved(positionStart + getSingleItemCount(), itemCount)

        override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) =
            notifyItemMoved(fromPosition + getSingleItemCount(), toPosition + getSingleItemCount())
    }

    abstract fun createSingleItemViewHolder(parent: ViewGroup, viewType: Int): VH

    abstract fun bindSingleItem(holder: VH, position: Int)

    /**
     * A subclass that changes this count must also call insertSingleItem or removeSingleItem, so
     * that RecyclerView's positions stay in step.
     */
    open fun getSingleItemCount(): Int = 1

    @Suppress("UNCHECKED_CAST")
    fun addAdapter(adapter: RecyclerView.Adapter<*>) {
        this.adapter = adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        adapter.registerAdapterDataObserver(innerObserver)
    }

    fun insertSingleItem(position: Int) = notifyItemInserted(position)

    fun removeSingleItem(position: Int) = notifyItemRemoved(position)

    override fun getItemCount(): Int = getSingleItemCount() + (adapter?.itemCount ?: 0)

    /**
     * The inner adapter must not use Int.MIN_VALUE as a view type, or its rows would be created as
     * single items.
     */
    override fun getItemViewType(position: Int): Int =
        if (position < getSingleItemCount()) SINGLE_ITEM_VIEW_TYPE
        else adapter!!.getItemViewType(position - getSingleItemCount())

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        if (viewType == SINGLE_ITEM_VIEW_TYPE) createSingleItemViewHolder(parent, viewType)
        else adapter!!.onCreateViewHolder(parent, viewType)

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position < getSingleItemCount()) {
            // This cast holds because a position below the count has SINGLE_ITEM_VIEW_TYPE, so
            // createSingleItemViewHolder made this holder.
            bindSingleItem(holder as VH, position)
        } else {
            adapter!!.onBindViewHolder(holder, position - getSingleItemCount())
        }
    }

    companion object {
        private const val SINGLE_ITEM_VIEW_TYPE = Int.MIN_VALUE
    }
}
