package com.garberen.android.util.selection

/**
 * Callbacks MultiSelector fires when selection mode or the selected set changes.
 */
interface SelectionListener {
  fun onSelectionModeChanged(selectable: Boolean)

  fun onSelectionChanged()
}
