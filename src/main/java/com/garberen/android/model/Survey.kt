/*
 * Models a survey and its questions, read from JSON through Gson names and passed between
 * components as a hand-written Parcelable. writeToParcel and SurveyCreator must handle the fields
 * in the same order. The question count is written before the questions so the creator knows how
 * many to read back.
 */
package com.garberen.android.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.android.parcel.Parcelize

data class Survey(
    @SerializedName("id") val id: String,
    @SerializedName("name") val title: String,
    @SerializedName("introduction") val description: String?,
    @SerializedName("first_question_id") val firstQuestionId: String,
    @SerializedName("max_progress") val progressMax: Int,
    @SerializedName("questions") val questions: List<Question>
) : Parcelable {
    fun hasIntroduction(): Boolean {
        // False for both a null and an empty introduction.
        return !(description == null || description.isEmpty())
    }

    fun findQuestion(questionId: String): Question {
        // Throws NoSuchElementException when no question has this id; if ids repeat, the first
        // match wins.
        return questions.first { it.id == questionId }
    }

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(title)
        parcel.writeString(description)
        parcel.writeString(firstQuestionId)
        parcel.writeInt(progressMax)
        parcel.writeInt(questions.size)
        // Each question appends its own fields right after the count, and Question.CREATOR reads
        // them back in this order.
        questions.forEach { it.writeToParcel(parcel, 0) }
    }

    class SurveyCreator : Parcelable.Creator<Survey> {
        override fun createFromParcel(p: Parcel): Survey {
            // The !! throws if a required string came back null; only description may be null.
            val id = p.readString()!!
            val title = p.readString()!!
            val description = p.readString()
            val firstQuestionId = p.readString()!!
            val progressMax = p.readInt()
            val count = p.readInt()
            val questions = ArrayList<Question>(count).apply {
                repeat(count) {
                    this.add(Question.CREATOR.createFromParcel(p))
                }
            }

            return Survey(id, title, description, firstQuestionId, progressMax, questions)
        }

        override fun newArray(size: Int): Array<Survey?> {
            return arrayOfNulls(size)
        }

    }

    companion object {

        @JvmField val CREATOR = SurveyCreator()
    }
}
