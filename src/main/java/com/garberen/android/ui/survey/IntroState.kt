/*
 * Survey state for the introduction screen, holding the loaded survey, the questions passed so
 * far, the answers given and the slide direction to animate. writeToParcel and createFromParcel
 * must stay in step: the survey, then the question count and the questions, then the answer count
 * and question-id/answer pairs, then the animation name.
 */
package com.garberen.android.ui.survey

import android.os.Parcel
import android.os.Parcelable
import com.garberen.android.model.Answer
import com.garberen.android.model.Question
import com.garberen.android.model.Survey

data class IntroState(
        val survey: Survey,
        val previousQuestions: List<Question>,
        val answers: Map<String, Answer>,
        override val animation: SlideDirection
) : SurveyState(animation) {
    companion object CREATOR: Parcelable.Creator<IntroState> {
        override fun createFromParcel(parcel: Parcel): IntroState {
            // The survey and each question are written with their own writeToParcel, not
            // writeParcelable, so no class name comes before them and their CREATORs read them
            // directly.
            val survey = Survey.CREATOR.createFromParcel(parcel)
            val previousQuestions: List<Question> = (0 until parcel.readInt()).map {
                Question.CREATOR.createFromParcel(parcel)
            }
            val answers: Map<String, Answer> = (0 until parcel.readInt()).map {
                    val answerQuestionId = parcel.readString()
                    // Answers go through writeParcelable, which records the concrete class, so
                    // readParcelable needs a class loader to rebuild the right Answer subtype.
                    Pair(answerQuestionId, parcel.readParcelable<Answer>(IntroState::class.java.classLoader))
            }.toMap()
            // The enum travels by name; renaming a SlideDirection constant breaks restoring an already
            // saved state.
            val animation = SlideDirection.valueOf(parcel.readString())
            return IntroState(survey, previousQuestions, answers, animation)
        }

        override fun newArray(size: Int): Array<IntroState?> = arrayOfNulls(size)
    }

    override fun describeContents(): Int = 0
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        survey.writeToParcel(parcel, 0)
        parcel.writeInt(previousQuestions.count())
        for (question in previousQuestions) {
            question.writeToParcel(parcel, 0)
        }
        parcel.writeInt(answers.count())
        for ((answerQuestionId, answer) in answers) {
            parcel.writeString(answerQuestionId)
            parcel.writeParcelable(answer, flags)
        }
        parcel.writeString(animation.name)
    }
}
