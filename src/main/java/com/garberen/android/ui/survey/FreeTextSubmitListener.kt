/*
 * Reads the free-text input inside the question view given at construction, not the tapped view,
 * and hands it to onAnswer as a FreeTextAnswer.
 */
package com.garberen.android.ui.survey

import android.view.View
import android.widget.EditText

import com.niido.niidomd.R
import com.garberen.android.model.Answer
import com.garberen.android.model.Question

internal class FreeTextSubmitListener(
    private val view: View,
    private val onAnswer: (Answer) -> Unit,
    private val question: Question
) : View.OnClickListener {

    override fun onClick(clickedView: View) {
        with(view) {
            // Trimmed, so input of only spaces is sent as an empty string.
            val text = findViewById<EditText>(R.id.surveyQuestionFreeTextInput).text.toString().trim()
            onAnswer(Answer.FreeTextAnswer(text, question.id))
        }
    }
}
