/*
 * Keeps the free-text Next button enabled only while the input holds at least one character; the
 * before and after callbacks do nothing.
 */
package com.garberen.android.ui.survey

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button

import com.niido.niidomd.R

class FreeTextWatcher(
    private val view: View
) : TextWatcher {
    override fun onTextChanged(sequence: CharSequence, start: Int, before: Int, count: Int) {
        // Spaces count, so they enable Next.
        view.findViewById<Button>(R.id.surveyQuestionFreeTextNextButton)
            .isEnabled = sequence.isNotEmpty()
    }

    override fun afterTextChanged(editable: Editable) {
    }

    override fun beforeTextChanged(sequence: CharSequence, start: Int, count: Int, after: Int) {
    }
}
