/*
 * On each rating change, stores the value in the seek bar's tag, where RangeSubmitListener reads
 * it, and shows it as text in the current-value label.
 */
package com.garberen.android.ui.survey

import android.view.View
import android.widget.TextView

import com.niido.niidomd.R
import com.trafi.ratingseekbar.RatingSeekBar

internal class RatingChangeListener(
    private val view: View
) : RatingSeekBar.OnRatingSeekBarChangeListener {
    override fun onProgressChanged(ratingSeekBar: RatingSeekBar, value: Int) {
        ratingSeekBar.tag = value
        view.findViewById<TextView>(R.id.surveyQuestionRangeCurrentValue).text = value.toString()
    }
}
