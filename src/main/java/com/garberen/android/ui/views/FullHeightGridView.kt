package com.garberen.android.ui.views

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import android.widget.GridView

/**
 * The purpose of this class is to make a gridview that is completely
 * expanded.
 */
class FullHeightGridView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : GridView(context, attrs, defStyle) {
    private var lastItemCount: Int = 0

    /**
     * Measures with the largest possible AT_MOST height so every row is laid out, then pins that
     * height into the layout params.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val customHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(
            View.MEASURED_SIZE_MASK,
            View.MeasureSpec.AT_MOST
        )

        // MEASURED_SIZE_MASK is the biggest size a measure spec can carry, so the grid is never
        // clipped by its parent here.
        super.onMeasure(widthMeasureSpec, customHeightMeasureSpec)

        val params = layoutParams
        params.height = measuredHeight
        layoutParams = params
    }

    override fun onDraw(canvas: Canvas) {
        // Resizes only when the item count changes, so ordinary redraws do not request new
        // layouts.
        if (count != lastItemCount) {
            lastItemCount = count

            // Every row is assumed to be as tall as the first child.
            val params = layoutParams
            // Integer division drops a partial last row, e.g. 7 items in 3 columns gives 2 rows,
            // not 3.
            params.height = (count / numColumns) * if (lastItemCount > 0)
                getChildAt(0).height
            else
                0
            layoutParams = params
        }

        super.onDraw(canvas)
    }
}
