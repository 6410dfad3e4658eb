package com.garberen.android.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/**
 * A data class describing a choice that the user can select for a question.
 *
 * @param value a key for the choice
 * @param text the text to display for the choice
 * @param nextQuestionId the next question to ask the user if they select this choice
 */
data class Choice(
        @SerializedName("value") val value: String,
        @SerializedName("text") val text: String,
        @SerializedName("next_question_id") val nextQuestionId: String?
): Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(value)
        parcel.writeString(text)
        parcel.writeString(nextQuestionId)
    }

    class ChoiceCreator : Parcelable.Creator<Choice> {
        override fun createFromParcel(p: Parcel): Choice {
            return Choice(p.readString()!!, p.readString()!!, p.readString())
        }

        override fun newArray(size: Int): Array<Choice?> {
            return arrayOfNulls(size)
        }

    }

    companion object {

        @JvmField val CREATOR = ChoiceCreator()
    }
}
