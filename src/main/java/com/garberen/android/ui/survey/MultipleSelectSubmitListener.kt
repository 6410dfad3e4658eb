/*
 * On a Next tap, gathers every checked CheckBox in the question's check-box layout, in layout
 * order, and submits their tag Choices together as one MultipleSelectAnswer.
 */
package com.garberen.android.ui.survey

import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout

import androidx.core.view.children

import com.niido.niidomd.R
import com.garberen.android.model.Answer
import com.garberen.android.model.Choice
import com.garberen.android.model.Question
import timber.log.Timber

internal class MultipleSelectSubmitListener(
    private val view: View,
    private val onAnswer: (Answer) -> Unit,
    private val question: Question
) : View.OnClickListener {

    override fun onClick(clickedView: View) {
        with(view) {
            // Children that aren't CheckBoxes are skipped, and a checked box whose tag isn't a
            // Choice throws ClassCastException. With nothing checked, an empty list is still
            // submitted.
            findViewById<LinearLayout>(R.id.surveyQuestionMultipleSelectCheckBoxLayout)
                .children.toList()
                .filterIsInstance<CheckBox>()
                .filter { checkBox -> checkBox.isChecked }
                .map { checkBox -> checkBox.tag as Choice }
                .apply { Timber.d(this.toString()) }
                .run {
                    onAnswer(Answer.MultipleSelectAnswer(this, question.id))
                }
        }
    }
}
