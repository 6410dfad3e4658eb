package com.garberen.android.ui.home.deals

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * RecyclerView.ItemDecoration that sets separator spaces of a specified size between columns within a RecyclerView.
 */
@Suppress("MemberVisibilityCanBePrivate")
class GridSpacingItemDecoration(
        /** Sets the number of spans to layout. */
        private val spanCount: Int,
        /** Sets the size of the spacing between items in pixels. */
        private val spacing: Int
) : RecyclerView.ItemDecoration() {

    /**
     * Given the span count, which border of each item to add the specified spacing to.
     * The item at position 0 gets no spacing and columns are counted from the item after it.
     */
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Position 0 is the full-width header and gets no offsets.
        val position = parent.getChildAdapterPosition(view)
        if (position == 0) return

        // Columns are counted from position 1 because of the header. With 2 columns and 32px
        // spacing, column 0 gets left 32 and right 16, column 1 gets left 16 and right 32, so the
        // gap between cards is 32.
        val column = (position - 1) % spanCount
        outRect.left = spacing - column * spacing / spanCount
        outRect.right = (column + 1) * spacing / spanCount
        outRect.bottom = spacing
    }
}
