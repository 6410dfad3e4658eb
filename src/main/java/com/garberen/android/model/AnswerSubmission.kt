/*
 * Serializes one question's answer with Gson, carrying a single choice value, a list of them, or
 * both.
 */
package com.garberen.android.model

import com.google.gson.annotations.SerializedName

data class AnswerSubmission(
    @SerializedName("question_id") private val questionId: String,
    @SerializedName("choice_value") private val choiceValue: String? = null,
    @SerializedName("choice_values") private val choiceValues: List<String>? = null
)
