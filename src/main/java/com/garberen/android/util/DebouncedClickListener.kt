package com.garberen.android.util

import android.os.SystemClock
import android.view.View

/**
 * A click listener that ignores clicks coming within debounceIntervalMs of the last one it passed
 * on, so a double tap starts a screen or a request only once.
 */
abstract class DebouncedClickListener(private val debounceIntervalMs: Long) : View.OnClickListener {
    private var lastClickTime = 0L

    abstract fun onDebouncedClick(v: View)

    override fun onClick(v: View) {
        val now = SystemClock.elapsedRealtime()
        if (lastClickTime != 0L && now - lastClickTime < debounceIntervalMs) return
        lastClickTime = now
        onDebouncedClick(v)
    }
}
