package com.garberen.android.model

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.android.parcel.Parcelize

@Parcelize
data class Survey(
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String,
    @SerializedName("introduction") val introduction: String?,
    @SerializedName("first_question_id") val firstQuestionId: String,
    @SerializedName("max_progress") val maxProgress: Int,
    @SerializedName("questions") val questions: List<Question>
) : Parcelable {
    fun hasIntroduction(): Boolean {
        return !(introduction == null || introduction.isEmpty())
    }

    /**
     * Throws NoSuchElementException when no question has this id.
     */
    fun findQuestion(questionId: String): Question {
        return questions.first { it.id == questionId }
    }
}
