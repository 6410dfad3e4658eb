/*
 * Serializable snapshot of a MultiSelector's mode and selected IDs, compared by content, so two
 * snapshots with equal fields are equal.
 */
package com.garberen.android.util.selection

import java.io.Serializable

class MultiSelectorState<ID>(private val selectable: Boolean,
                             private val selectedIds: List<ID>) : Serializable {

  fun isSelectable(): Boolean {
    return selectable
  }

  fun getSelectedIds(): List<ID> {
    return selectedIds
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is MultiSelectorState<*>) return false
    return selectable == other.selectable && selectedIds == other.selectedIds
  }

  override fun hashCode(): Int {
    // Example: selectable with ids [1] gives 31*1 + 32 = 63.
    var result = if (selectable) 1 else 0
    result = 31 * result + (selectedIds?.hashCode() ?: 0)
    return result
  }

  override fun toString(): String {
    return "SavedState(selectable=$selectable, selectedIds=$selectedIds)"
  }

}
