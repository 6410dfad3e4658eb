/*
 * Wraps a list of answer submissions in a Gson payload under "answers".
 */
package com.garberen.android.model

import com.google.gson.annotations.SerializedName

data class SurveySubmission(
    @SerializedName("answers") private val answers: List<AnswerSubmission>
)
