// Stand-in for PageIndicator (com.chahinem:pageindicator): a row of dots, one per page of a
// ViewPager, the current page's dot in its own colour.
package com.chahinem.pageindicator

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.View

class PageIndicator @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private val dotRadius = 4 * resources.displayMetrics.density
    private val dotGap = 8 * resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var viewPager: ViewPager? = null
    private val pageChangeListener = object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageSelected(position: Int) {
            invalidate()
        }
    }

    /**
     * Follows the pager's pages from now on; a second call moves over to the new pager (or the
     * same pager with a new adapter).
     */
    fun attachTo(viewPager: ViewPager) {
        this.viewPager?.removeOnPageChangeListener(pageChangeListener)
        this.viewPager = viewPager
        viewPager.addOnPageChangeListener(pageChangeListener)
        requestLayout()
        invalidate()
    }

    private val pageCount: Int get() = viewPager?.adapter?.count ?: 0

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val dotsWidth = Math.max(0f, pageCount * (2 * dotRadius + dotGap) - dotGap)
        setMeasuredDimension(
            View.resolveSize(Math.ceil(dotsWidth.toDouble()).toInt() + paddingLeft + paddingRight, widthMeasureSpec),
            View.resolveSize(Math.ceil(2.0 * dotRadius).toInt() + paddingTop + paddingBottom, heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        val count = pageCount
        val current = viewPager?.currentItem ?: 0
        val step = 2 * dotRadius + dotGap
        var x = (width - (count * step - dotGap)) / 2f + dotRadius
        val y = paddingTop + (height - paddingTop - paddingBottom) / 2f
        for (page in 0 until count) {
            paint.color = if (page == current) CURRENT_DOT_COLOR else DOT_COLOR
            canvas.drawCircle(x, y, dotRadius, paint)
            x += step
        }
    }

    private companion object {
        val CURRENT_DOT_COLOR = Color.rgb(0x42, 0x42, 0x42)
        val DOT_COLOR = Color.rgb(0xBD, 0xBD, 0xBD)
    }
}
