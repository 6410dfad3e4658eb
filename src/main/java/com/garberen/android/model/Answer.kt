/*
 * Models an answer to one question as one of four variants, each carrying questionId plus its own
 * payload. Every variant writes its payload first and questionId last, and its creator reads the
 * fields back in that same order, so both sides must change together.
 */
package com.garberen.android.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Sealed, so a when over an Answer can cover all four variants without an else branch.
 */
sealed class Answer(open val questionId: String) : Parcelable {
    data class RangeAnswer(val value: Int, override val questionId: String) : Answer(questionId) {
        override fun describeContents() = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(value)
            parcel.writeString(questionId)
        }

        class RangeAnswerCreator : Parcelable.Creator<RangeAnswer> {
            override fun createFromParcel(p: Parcel): RangeAnswer {
                // The !! turns a null string read from the parcel into a NullPointerException
                // rather than a half-built answer.
                return RangeAnswer(p.readInt(), p.readString()!!)
            }

            override fun newArray(size: Int): Array<RangeAnswer?> {
                return arrayOfNulls(size)
            }

        }

        companion object {

            @JvmField
            val CREATOR = RangeAnswerCreator()
        }
    }

    data class FreeTextAnswer(val text: String, override val questionId: String) : Answer(questionId) {
        override fun describeContents() = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(text)
            parcel.writeString(questionId)
        }

        class FreeTextAnswerCreator : Parcelable.Creator<FreeTextAnswer> {
            override fun createFromParcel(p: Parcel): FreeTextAnswer {
                return FreeTextAnswer(p.readString()!!, p.readString()!!)
            }

            override fun newArray(size: Int): Array<FreeTextAnswer?> {
                return arrayOfNulls(size)
            }

        }

        companion object {

            @JvmField
            val CREATOR = FreeTextAnswerCreator()
        }
    }

    data class MultipleChoiceAnswer(val choice: Choice, override val questionId: String) : Answer(questionId) {
        override fun describeContents() = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // The choice is written inline with no length or null marker, so its bytes sit
            // directly before questionId and must be read with Choice.CREATOR before the id.
            choice.writeToParcel(parcel, 0)
            parcel.writeString(questionId)
        }

        class MultipleChoiceAnswerCreator : Parcelable.Creator<MultipleChoiceAnswer> {
            override fun createFromParcel(p: Parcel): MultipleChoiceAnswer {
                return MultipleChoiceAnswer(Choice.CREATOR.createFromParcel(p), p.readString()!!)
            }

            override fun newArray(size: Int): Array<MultipleChoiceAnswer?> {
                return arrayOfNulls(size)
            }

        }

        companion object {

            @JvmField
            val CREATOR = MultipleChoiceAnswerCreator()
        }
    }

    data class MultipleSelectAnswer(val choices: List<Choice>, override val questionId: String) : Answer(questionId) {
        override fun describeContents() = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // The count comes first so the creator knows how many choices to read; for two choices
            // the parcel holds 2, choice, choice, questionId.
            parcel.writeInt(choices.size)
            choices.forEach { it.writeToParcel(parcel, 0) }
            parcel.writeString(questionId)
        }

        class MultipleSelectAnswerCreator : Parcelable.Creator<MultipleSelectAnswer> {
            override fun createFromParcel(p: Parcel): MultipleSelectAnswer {
                val count = p.readInt()
                // Presizing with count avoids regrowth; a count of 0 gives an empty list and reads
                // nothing.
                val choices = ArrayList<Choice>(count).apply {
                    repeat(count) {
                        this.add(Choice.CREATOR.createFromParcel(p))
                    }
                }

                return MultipleSelectAnswer(choices, p.readString()!!)
            }

            override fun newArray(size: Int): Array<MultipleSelectAnswer?> {
                return arrayOfNulls(size)
            }

        }

        companion object {

            @JvmField
            val CREATOR = MultipleSelectAnswerCreator()
        }
    }

}
