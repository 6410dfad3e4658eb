/*
 * Supplies one shared DiffUtil callback for Event lists: two rows count as the same item when
 * their ids match, and a matched row is redrawn only when the two events are not equal.
 */
package com.garberen.android.ui.events

import android.support.v7.util.DiffUtil
import com.garberen.android.model.Event

val DIFF_CALLBACK: DiffUtil.ItemCallback<Event> by lazy { EventItemDiffCallback() }

private class EventItemDiffCallback : DiffUtil.ItemCallback<Event>() {
    override fun areItemsTheSame(oldItem: Event, newItem: Event): Boolean {
        return oldItem.id == newItem.id
    }

    override fun areContentsTheSame(oldItem: Event, newItem: Event): Boolean {
        return oldItem == newItem
    }
}
