/*
 * On a Next tap, reads the rating that RatingChangeListener stored in the seek bar's tag, checks
 * that it lies in 0 to 10 and submits it as a RangeAnswer.
 */
package com.garberen.android.ui.survey

import android.view.View

import com.niido.niidomd.R
import com.garberen.android.model.Answer
import com.garberen.android.model.Question
import com.trafi.ratingseekbar.RatingSeekBar

internal class RangeSubmitListener(
    private val view: View,
    private val onAnswer: (Answer) -> Unit,
    private val question: Question
) : View.OnClickListener {

    override fun onClick(clickedView: View) {
        with(view) {
            // A missing or non-Int tag counts as 0; a value such as 11 throws
            // IllegalArgumentException.
            val value = findViewById<RatingSeekBar>(R.id.surveyQuestionRangeRatingSeekBar)
                .tag as? Int ?: 0
            if (value !in 0..10) {
                throw IllegalArgumentException("Selected value not in range 0-10 $value")
            }
            onAnswer(Answer.RangeAnswer(value, question.id))
        }
    }
}
