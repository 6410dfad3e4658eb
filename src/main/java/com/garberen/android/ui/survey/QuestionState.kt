/*
 * Holds the survey state while a question is shown: the survey, the current question, the
 * questions already answered in order, the answers keyed by question ID, and the slide animation
 * into this state. It implements Parcelable by hand, so writeToParcel and CREATOR.createFromParcel
 * must handle the fields in exactly the same order: survey, question, a count and that many
 * previous questions, a count and that many ID/answer pairs, then the animation name.
 */
package com.garberen.android.ui.survey

import android.os.Parcel
import android.os.Parcelable
import com.garberen.android.model.Answer
import com.garberen.android.model.Question
import com.garberen.android.model.Survey
import java.util.ArrayList
import java.util.LinkedHashMap

data class QuestionState(
        /** The survey itself. */
        val survey: Survey,
        /** The current question to be answered. */
        val question: Question,
        /**
         * The previous questions that have been answered, in the order that they were answered in.
         */
        val previousQuestions: List<Question>,
        /** A map of all the answers, keyed by the question ID. */
        val answers: Map<String, Answer>,
        /** The animation for the transition from the previous state to this one. */
        override val animation: SlideDirection
) : SurveyState(animation) {

    override fun describeContents() = 0

    /**
     * For 2 previous questions and 1 answer, the parcel holds survey, question, 2, question,
     * question, 1, an ID string, an answer, and then a name such as FORWARDS.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        survey.writeToParcel(dest, 0)
        question.writeToParcel(dest, 0)
        dest.writeInt(previousQuestions.size)
        for (prevQuestion in previousQuestions) {
            prevQuestion.writeToParcel(dest, 0)
        }
        dest.writeInt(answers.size)
        for ((questionId, answer) in answers) {
            dest.writeString(questionId)
            dest.writeParcelable(answer, flags)
        }
        dest.writeString(animation.name)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<QuestionState> {
            override fun createFromParcel(source: Parcel): QuestionState {
                val survey = Survey.CREATOR.createFromParcel(source)
                val question = Question.CREATOR.createFromParcel(source)
                val prevQuestionsSize = source.readInt()
                val prevQuestions = ArrayList<Question>(prevQuestionsSize)
                for (i in 0 until prevQuestionsSize) {
                    prevQuestions += Question.CREATOR.createFromParcel(source)
                }
                val answersSize = source.readInt()
                // LinkedHashMap keeps the read order, so the restored answers iterate in the order
                // they were written.
                val answers = LinkedHashMap<String, Answer>(answersSize)
                for (i in 0 until answersSize) {
                    val key = source.readString()
                    val value = source.readParcelable<Answer>(QuestionState::class.java.classLoader)
                    answers[key] = value
                }
                // valueOf needs the exact constant name that writeToParcel wrote and throws
                // IllegalArgumentException for any other string.
                val animation = SlideDirection.valueOf(source.readString())
                return QuestionState(survey, question, prevQuestions, answers, animation)
            }

            override fun newArray(size: Int) = arrayOfNulls<QuestionState>(size)
        }
    }
}
