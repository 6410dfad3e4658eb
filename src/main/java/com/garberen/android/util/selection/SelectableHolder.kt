package com.garberen.android.util.selection

/**
 * View-side contract: mirrors selection mode and checked state, identified by getSelectionKey.
 */
interface SelectableHolder<ID> {
  fun setSelectable(selectable: Boolean)

  fun setSelected(selected: Boolean)

  fun getSelectionKey(): ID?
}
