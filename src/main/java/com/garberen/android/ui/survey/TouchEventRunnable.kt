/*
 * Dispatches a synthetic press and release, both stamped with the current uptime at the input's
 * top-left corner, to the free-text input in the given view. SurveyActivity posts it 200 ms after
 * building a free-text question.
 */
package com.garberen.android.ui.survey

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText

import com.niido.niidomd.R

/**
 * Simulates a tap on the free text input.
 */
internal class TouchEventRunnable(private val view: View) : Runnable {
    override fun run() {
        with(view) {
            findViewById<EditText>(R.id.surveyQuestionFreeTextInput).dispatchTouchEvent(
                MotionEvent.obtain(
                    SystemClock.uptimeMillis(),
                    SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_DOWN, 0f, 0f, 0)
            )
            // The release must follow the press for the pair to form a complete gesture.
            findViewById<EditText>(R.id.surveyQuestionFreeTextInput).dispatchTouchEvent(
                MotionEvent.obtain(
                    SystemClock.uptimeMillis(),
                    SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_UP, 0f, 0f, 0)
            )
        }
    }
}
