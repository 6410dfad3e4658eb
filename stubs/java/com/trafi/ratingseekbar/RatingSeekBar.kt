// Stand-in for RatingSeekBar (com.trafi:rating-seek-bar): a seek bar for a whole-number rating
// from 0 to max (10 unless set).
package com.trafi.ratingseekbar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * Draws a horizontal track with a thumb placed at progress/max along it, and maps touch x
 * positions to a rounded whole-number value from 0 to max. Touch changes and a lowered max go
 * through setProgress, which clamps the value, redraws and notifies the listener.
 */
class RatingSeekBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    interface OnRatingSeekBarChangeListener {
        fun onProgressChanged(ratingSeekBar: RatingSeekBar, progress: Int)
    }

    private val thumbRadius = 12 * resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = 4 * resources.displayMetrics.density }
    private var listener: OnRatingSeekBarChangeListener? = null
    private var progress = 0

    var max = 10
        set(value) {
            field = value
            if (progress > value) setProgress(value) else invalidate()
        }

    fun setOnSeekBarChangeListener(listener: OnRatingSeekBarChangeListener?) {
        this.listener = listener
    }

    fun getProgress(): Int = progress

    /**
     * Sets the rating, held to 0..max, and always reports it to the listener.
     */
    fun setProgress(progress: Int) {
        this.progress = Math.min(max, Math.max(0, progress))
        invalidate()
        listener?.onProgressChanged(this, this.progress)
    }

    private val trackStart: Float get() = paddingLeft + thumbRadius
    private val trackEnd: Float get() = width - paddingRight - thumbRadius

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
            View.getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
            View.resolveSize(Math.ceil(2.0 * thumbRadius).toInt() + paddingTop + paddingBottom, heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        val y = paddingTop + (height - paddingTop - paddingBottom) / 2f
        val thumbX = trackStart + (trackEnd - trackStart) * progress / Math.max(1, max)
        paint.color = TRACK_COLOR
        canvas.drawLine(thumbX, y, trackEnd, y, paint)
        paint.color = PROGRESS_COLOR
        canvas.drawLine(trackStart, y, thumbX, y, paint)
        canvas.drawCircle(thumbX, y, thumbRadius, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> parent?.requestDisallowInterceptTouchEvent(true)
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> Unit
            else -> return true
        }
        val fraction = (event.x - trackStart) / Math.max(1f, trackEnd - trackStart)
        val value = Math.min(max, Math.max(0, Math.round(fraction * max)))
        if (value != progress) setProgress(value)
        return true
    }

    private companion object {
        val TRACK_COLOR = Color.rgb(0xBD, 0xBD, 0xBD)
        val PROGRESS_COLOR = Color.rgb(0x30, 0x3F, 0x9F)
    }
}
