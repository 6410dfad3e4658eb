package com.garberen.android.ui.views

import android.app.Activity
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.garberen.android.util.DensityUtils

/**
 * A dimmed layer with a spinner over the activity's content while a request runs; it takes the
 * touches meant for the form beneath. The offset (top) and bottom margin, in dp, leave bars
 * uncovered; the delay, in ms, keeps a quick request from flashing it.
 */
class ProgressOverlay(private val activity: Activity) {
    private val handler = Handler(Looper.getMainLooper())
    private var overlay: View? = null
    private var offset = 0
    private var bottomMargin = 0
    private var delay = 0
    private val attach = Runnable { attach() }

    fun setOffset(offset: Int) {
        this.offset = offset
    }

    fun setBottomMargin(bottomMargin: Int) {
        this.bottomMargin = bottomMargin
    }

    fun setDelay(delay: Int) {
        this.delay = delay
    }

    fun show() {
        handler.removeCallbacks(attach)
        if (delay > 0) handler.postDelayed(attach, delay.toLong()) else attach()
    }

    fun hide() {
        handler.removeCallbacks(attach)
        overlay?.let { (it.parent as? ViewGroup)?.removeView(it) }
        overlay = null
    }

    private fun attach() {
        if (overlay != null) return
        val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        val layer = FrameLayout(activity).apply {
            setBackgroundColor(Color.argb(96, 0, 0, 0))
            isClickable = true
            addView(ProgressBar(activity), FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        }
        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).apply {
            topMargin = DensityUtils.dpToPx(activity, offset)
            bottomMargin = DensityUtils.dpToPx(activity, this@ProgressOverlay.bottomMargin)
        }
        content.addView(layer, params)
        overlay = layer
    }
}
