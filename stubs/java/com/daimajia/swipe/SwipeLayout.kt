// Stand-in for SwipeLayout (com.daimajia.swipe:library): a row whose surface slides sideways to
// reveal the actions beneath it.
package com.daimajia.swipe

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout

/**
 * The first child is the bottom (actions) view, laid at the end edge; the last child is the
 * surface. Dragging the surface towards the start reveals the bottom view, as far as its width.
 */
class SwipeLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    var isSwipeEnabled = true

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var startOffset = 0f
    private var dragging = false

    private val bottomView: View? get() = if (childCount > 1) getChildAt(0) else null
    private val surfaceView: View? get() = if (childCount > 0) getChildAt(childCount - 1) else null
    private val openOffset: Float get() = -(bottomView?.width ?: 0).toFloat()

    override fun onFinishInflate() {
        super.onFinishInflate()
        setOffset(0f)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val view = bottomView ?: return
        val end = width - paddingRight
        view.layout(end - view.measuredWidth, view.top, end, view.bottom)
    }

    fun close(smooth: Boolean) {
        slideTo(0f, smooth)
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        track(event)
        return dragging
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        track(event)
        return isSwipeEnabled || dragging
    }

    private fun track(event: MotionEvent) {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                startOffset = surfaceView?.translationX ?: 0f
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.x - downX
                if (!dragging && isSwipeEnabled && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(event.y - downY)) {
                    dragging = true
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
                if (dragging) {
                    surfaceView?.animate()?.cancel()
                    setOffset(startOffset + dx)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (dragging) {
                dragging = false
                // Past half of the bottom view the row stays open, else it falls shut.
                val offset = surfaceView?.translationX ?: 0f
                slideTo(if (offset < openOffset / 2) openOffset else 0f, true)
            }
        }
    }

    private fun slideTo(offset: Float, smooth: Boolean) {
        val surface = surfaceView ?: return
        surface.animate().cancel()
        if (smooth) {
            bottomView?.visibility = View.VISIBLE
            surface.animate().translationX(offset).withEndAction { setOffset(offset) }
        } else {
            setOffset(offset)
        }
    }

    /**
     * Moves the surface; the bottom view is hidden while the surface covers it, so a tap on the
     * closed row never reaches the actions.
     */
    private fun setOffset(offset: Float) {
        val clamped = Math.min(0f, Math.max(openOffset, offset))
        surfaceView?.translationX = clamped
        bottomView?.visibility = if (clamped < 0f) View.VISIBLE else View.INVISIBLE
    }
}
