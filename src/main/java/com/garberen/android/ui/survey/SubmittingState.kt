/*
 * Carries the same survey, current question, answered questions, answers and slide animation as
 * QuestionState, but as a separate SurveyState subtype, so code that checks the sealed class can
 * tell the two apart. Its parcel layout matches QuestionState field for field, and its writer and
 * reader must stay in step. Reading follows the same order as writing: survey, question, counted
 * previous questions, counted ID/answer pairs, then the animation name.
 */
package com.garberen.android.ui.survey

import android.os.Parcel
import android.os.Parcelable
import com.garberen.android.model.Answer
import com.garberen.android.model.Question
import com.garberen.android.model.Survey
import java.util.ArrayList
import java.util.LinkedHashMap

data class SubmittingState(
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

    /**
     * Returning 0 reports that the parcel carries no file descriptors.
     */
    override fun describeContents() = 0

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
        val CREATOR = object : Parcelable.Creator<SubmittingState> {
            override fun createFromParcel(source: Parcel): SubmittingState {
                val survey = Survey.CREATOR.createFromParcel(source)
                val question = Question.CREATOR.createFromParcel(source)
                // The count is written before the items so the reader knows how many questions
                // follow and can size the list. A count of 0 yields an empty list.
                val prevQuestionsSize = source.readInt()
                val prevQuestions = ArrayList<Question>(prevQuestionsSize)
                for (i in 0 until prevQuestionsSize) {
                    prevQuestions += Question.CREATOR.createFromParcel(source)
                }
                val answersSize = source.readInt()
                val answers = LinkedHashMap<String, Answer>(answersSize)
                for (i in 0 until answersSize) {
                    val key = source.readString()
                    // The class loader of SubmittingState is used to resolve the Answer class
                    // named in the parcel.
                    val value = source.readParcelable<Answer>(SubmittingState::class.java.classLoader)
                    answers[key] = value
                }
                // If the animation constant is renamed, valueOf throws IllegalArgumentException
                // for a name written under the old constant.
                val animation = SlideDirection.valueOf(source.readString())
                return SubmittingState(survey, question, prevQuestions, answers, animation)
            }

            override fun newArray(size: Int) = arrayOfNulls<SubmittingState>(size)
        }
    }
}
