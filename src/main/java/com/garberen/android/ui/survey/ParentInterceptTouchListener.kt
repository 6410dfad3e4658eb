package com.garberen.android.ui.survey

import android.view.MotionEvent
import android.view.View

/**
 * Keeps the parent from intercepting touches while the view is being touched.
 */
internal object ParentInterceptTouchListener : View.OnTouchListener {
    /**
     * Returning false leaves the event to the view itself; the parent may intercept again once the
     * finger lifts.
     */
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        view.parent?.requestDisallowInterceptTouchEvent(true)
        if ((event.action and MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
            view.parent?.requestDisallowInterceptTouchEvent(false)
        }
        return false
    }
}
