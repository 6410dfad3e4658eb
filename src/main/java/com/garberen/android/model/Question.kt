/*
 * Holds one question parsed by Gson, with its choices and the id of the question that follows.
 * Parcelling writes fields in declaration order, with a flag before the optional type and a count
 * before the choices, and QuestionCreator reads them back in exactly that order.
 */
package com.garberen.android.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Question(
        @SerializedName("id") val id: String,
        @SerializedName("text") val text: String,
        @SerializedName("question_type") val type: QuestionType?,
        @SerializedName("next_question_id") val nextQuestionId: String?,
        @SerializedName("progress") val progress: Int,
        @SerializedName("choices") val choices: List<Choice>
) : Parcelable {

    /**
     * True only when neither the question nor any choice names a next question; with no choices,
     * all returns true, so nextQuestionId alone decides.
     */
    val isLastQuestion: Boolean
        get() = nextQuestionId == null && choices.all { it.nextQuestionId == null }

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(text)
        // A 1 or 0 flag precedes the optional type; the stored value is the constant's Kotlin
        // name, not its Gson wire name.
        if (type != null) {
            parcel.writeInt(1)
            parcel.writeString(type.name)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(nextQuestionId)
        parcel.writeInt(progress)
        parcel.writeInt(choices.size)
        choices.forEach { it.writeToParcel(parcel, 0) }
    }

    class QuestionCreator : Parcelable.Creator<Question> {
        override fun createFromParcel(p: Parcel): Question {
            val id = p.readString()!!
            val text = p.readString()!!
            val questionType = if (p.readInt() != 0) {
                // valueOf throws IllegalArgumentException if the stored name matches no constant.
                QuestionType.valueOf(p.readString()!!)
            } else {
                null
            }
            val nextQuestionId = p.readString()
            val progress = p.readInt()
            val count = p.readInt()
            val choices = ArrayList<Choice>(count).apply {
                repeat(count) {
                    this.add(Choice.CREATOR.createFromParcel(p))
                }
            }

            return Question(id, text, questionType, nextQuestionId, progress, choices)
        }

        override fun newArray(size: Int): Array<Question?> {
            return arrayOfNulls(size)
        }

    }

    companion object {

        @JvmField val CREATOR = QuestionCreator()
    }
}
