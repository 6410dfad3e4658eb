/*
 * Keeps multi-selection state for a list keyed by serializable IDs and pushes it to registered
 * view holders. Selection lives in selectionMap, where false entries stay but count as unselected;
 * holders are reached through a weak registry, and each change notifies the listener.
 */
package com.garberen.android.util.selection

import java.io.Serializable

class MultiSelector<ID : Serializable>(private val multiSelectListener: SelectionListener) {
  // Track selectability and selection
  private var selectable = false
  private val selectionMap = mutableMapOf<ID, Boolean>()
  // Toggle selectability on/off for all registered ViewHolders
  private val registry = ViewHolderRegistry<ID>()

  fun getSelectedItems(): List<ID> {
    return selectionMap.filter { it.value }.keys.toList()
  }

  fun isSelectable(): Boolean {
    return selectable
  }

  /**
   * The listener and holders hear of the new mode first; leaving selection mode then empties the
   * map.
   */
  fun setSelectable(selectable: Boolean) {
    this.selectable = selectable
    multiSelectListener.onSelectionModeChanged(selectable)
    registry.setSelectableAll(selectable)
    if (!selectable) {
      selectionMap.clear()
      // Also unselect all
      registry.setSelectedAll(false)
    }
  }

  /**
   * A null id is ignored and the listener is not notified. Holders are not refreshed here;
   * selectIds and registerViewHolder do that.
   */
  fun setSelected(id: ID?, selected: Boolean) {
    id?.let {
      selectionMap[it] = selected
      multiSelectListener.onSelectionChanged()
    }
  }

  fun selectIds(ids: List<ID>) {
    // The listener fires once per id, and then every live holder is refreshed.
    ids.forEach { setSelected(it, true) }
    registry.forEachHolder { updateViewHolder(it) }
  }

  fun isSelected(id: ID?): Boolean {
    return selectionMap[id] ?: false
  }

  fun registerViewHolder(selectableViewHolder: SelectableHolder<ID>) {
    registry.registerHolder(selectableViewHolder)
    // Syncs a new or rebound holder with the current state right away.
    updateViewHolder(selectableViewHolder)
  }

  /**
   * IDs are restored first, so a saved non-selectable state clears them again.
   */
  fun restoreState(savedState: MultiSelectorState<ID>) {
    // Selection state
    savedState.getSelectedIds().forEach { setSelected(it, true) }
    // Selectable state
    setSelectable(savedState.isSelectable())
  }

  fun saveState(): MultiSelectorState<ID> {
    return MultiSelectorState(selectable, getSelectedItems())
  }

  private fun updateViewHolder(holder: SelectableHolder<ID>) {
    holder.setSelectable(selectable)
    holder.setSelected(selectionMap[holder.getSelectionKey()] ?: false)
  }
}
