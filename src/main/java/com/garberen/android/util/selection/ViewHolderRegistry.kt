package com.garberen.android.util.selection

import java.lang.ref.WeakReference

/**
 * Internal class for tracking SelectableHolder objects by their item ID.
 * The holders are kept through WeakReference, so this registry does not keep them alive.
 *
 * @param ID the type of the IDs of the objects being tracked
 */
internal class ViewHolderRegistry<ID> {
  /**
   * One entry per item ID; registering another holder with the same ID replaces the earlier
   * reference.
   */
  private val holders: MutableMap<ID, WeakReference<SelectableHolder<ID>>> = mutableMapOf()

  private fun liveHolders(): List<SelectableHolder<ID>> {
    // Collected holders are skipped but their entries stay in the map.
    return holders.values.mapNotNull { it.get() }
  }

  fun registerHolder(selectableViewHolder: SelectableHolder<ID>) {
    // Holders whose ID is null are not tracked.
    selectableViewHolder.getSelectionKey()?.let {
      holders[it] = WeakReference<SelectableHolder<ID>>(selectableViewHolder)
    }
  }

  fun setSelectableAll(selectable: Boolean) {
    liveHolders().forEach { it.setSelectable(selectable) }
  }

  fun setSelectedAll(selected: Boolean) {
    liveHolders().forEach { it.setSelected(selected) }
  }

  fun forEachHolder(action: (SelectableHolder<ID>) -> Unit) {
    liveHolders().forEach(action)
  }
}
