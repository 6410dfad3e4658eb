/*
 * On a Next tap, finds the checked radio button in the question view, takes the Choice stored in
 * its tag and submits it as a MultipleChoiceAnswer for the question.
 */
package com.garberen.android.ui.survey

import android.view.View
import android.widget.RadioGroup

import com.niido.niidomd.R
import com.garberen.android.model.Answer
import com.garberen.android.model.Choice
import com.garberen.android.model.Question
import com.garberen.android.util.getCheckedRadioButton
import timber.log.Timber

internal class MultipleChoiceSubmitListener(
    private val view: View,
    private val onAnswer: (Answer) -> Unit,
    private val question: Question
) : View.OnClickListener {

    override fun onClick(clickedView: View) {
        with(view) {
            val checkedRadioButton = findViewById<RadioGroup>(
                R.id.surveyQuestionMultipleChoiceRadioGroup).getCheckedRadioButton()
            // The result is logged even when null.
            val choice = (checkedRadioButton?.tag as? Choice).apply { Timber.d(this.toString()) }
            // No checked button, or a tag that isn't a Choice, means nothing is submitted.
            if (choice != null) {
                onAnswer(Answer.MultipleChoiceAnswer(choice, question.id))
            }
        }
    }
}
