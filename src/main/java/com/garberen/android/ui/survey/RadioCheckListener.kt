package com.garberen.android.ui.survey

import android.view.View
import android.widget.Button
import android.widget.RadioGroup

import com.niido.niidomd.R

internal class RadioCheckListener(private val view: View) : RadioGroup.OnCheckedChangeListener {
    /**
     * checkedId is -1 when no button is checked, which keeps Next disabled.
     */
    override fun onCheckedChanged(radioGroup: RadioGroup, checkedId: Int) {
        view.findViewById<Button>(R.id.surveyQuestionMultipleChoiceNextButton)
            .isEnabled = checkedId != -1
    }
}
