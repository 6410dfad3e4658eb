package com.garberen.android.util

import android.support.v7.recyclerview.extensions.AsyncDifferConfig
import android.support.v7.recyclerview.extensions.AsyncListDiffer
import android.support.v7.util.DiffUtil
import android.support.v7.util.ListUpdateCallback
import android.support.v7.widget.RecyclerView

/**
 *
 * An abstract implementation of RecyclerView.Adapter that backs its item views on a list
 * whose contents are defined by [currentList]. The list can be updated by calling
 * [submitList].
 *
 * @param T Type of the list this adapter will receive.
 * @param VH A class that extends ViewHolder that will be used by the adapter.
 */
abstract class DiffRecyclerAdapter<T : Any, VH : RecyclerView.ViewHolder>(
        private val diffCallback: DiffUtil.ItemCallback<T>,
        private val viewType: Int = 1) : RecyclerView.Adapter<VH>() {

    /**
     * Lazy, so diffCallback is set before the differ is built; the callback holds this adapter to
     * forward list changes.
     */
    private val differ: AsyncListDiffer<T> by lazy {
        AsyncListDiffer(
                AdapterUpdateCallback(this),
                AsyncDifferConfig.Builder<T>(diffCallback).build())
    }

    override fun getItemCount(): Int {
        // Extra items are counted after the data items, so positions from getDataItemCount()
        // onward aren't list items and must not be passed to getItem.
        return differ.currentList.size + getExtraItemCount()
    }

    fun getDataItemCount(): Int {
        return differ.currentList.size
    }

    val currentList: List<T> get() = differ.currentList

    fun getItem(position: Int): T {
        return differ.currentList[position]
    }

    /**
     * The diff is computed in the background; currentList changes only when it finishes, so
     * reading right after the call can still return the old list.
     */
    fun submitList(list: List<T>?) {
        differ.submitList(list)
    }

    /**
     * Number of extra items shown besides the list items
     */
    abstract fun getExtraItemCount(): Int

    /**
     * Adapter [ListUpdateCallback] that sends updates to the adapter events.
     */
    private class AdapterUpdateCallback internal constructor(private val adapter: RecyclerView.Adapter<*>) : ListUpdateCallback {

        /**
         * Positions are list indices passed through unchanged, so any extra items must come after
         * the data or the notifications would be off.
         */
        override fun onInserted(position: Int, count: Int) {
            adapter.notifyItemRangeInserted(position, count)
        }

        override fun onRemoved(position: Int, count: Int) {
            adapter.notifyItemRangeRemoved(position, count)
        }

        override fun onMoved(fromPosition: Int, toPosition: Int) {
            adapter.notifyItemMoved(fromPosition, toPosition)
        }

        override fun onChanged(position: Int, count: Int, payload: Any?) {
            adapter.notifyItemRangeChanged(position, count, payload)
        }
    }
}
