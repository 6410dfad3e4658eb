package com.garberen.android.util

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

/**
 * Shows zero or one item of its own before the items of an adapter added with addAdapter; the
 * added adapter's changes are passed on shifted by the single item count.
 */
abstract class SingleItemAdapter<VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>? = null

    @Suppress("UNCHECKED_CAST")
    fun addAdapter(adapter: RecyclerView.Adapter<*>) {
        this.adapter = adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() = notifyDataSetChanged()

            override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) =
                notifyItemRangeChanged(positionStart + getSingleItemCount(), itemCount, payload)

            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) =
                notifyItemRangeInserted(positionStart + getSingleItemCount(), itemCount)

            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) =
                notifyItemRangeRemoved(positionStart + getSingleItemCount(), itemCount)

            override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) =
                notifyItemMoved(fromPosition + getSingleItemCount(), toPosition + getSingleItemCount())
        })
    }

    abstract fun createSingleItemViewHolder(parent: ViewGroup, viewType: Int): VH

    abstract fun bindSingleItem(holder: VH, position: Int)

    abstract fun getSingleItemCount(): Int

    fun insertSingleItem(position: Int) = notifyItemInserted(position)

    fun removeSingleItem(position: Int) = notifyItemRemoved(position)

    override fun getItemCount(): Int = getSingleItemCount() + (adapter?.itemCount ?: 0)

    override fun getItemViewType(position: Int): Int {
        val count = getSingleItemCount()
        return if (position < count) SINGLE_ITEM_VIEW_TYPE else adapter!!.getItemViewType(position - count)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == SINGLE_ITEM_VIEW_TYPE) createSingleItemViewHolder(parent, viewType) else adapter!!.onCreateViewHolder(parent, viewType)
    }

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val count = getSingleItemCount()
        if (position < count) bindSingleItem(holder as VH, position) else adapter!!.onBindViewHolder(holder, position - count)
    }

    companion object {
        private const val SINGLE_ITEM_VIEW_TYPE = -1
    }
}
