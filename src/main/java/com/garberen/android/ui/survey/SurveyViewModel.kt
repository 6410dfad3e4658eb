/*
 * Runs a survey screen as a state machine published through state: loading, then the introduction
 * or the first question, then question after question, then submitting, then exit. loadSurvey
 * starts it, startSurvey, submitAnswer and goBack move between states, and the callbacks of the
 * two Retrofit calls (fetch and submit) move it on when they finish. Intro, question and
 * submitting states carry the survey, the questions already passed and the answers keyed by
 * question id, so going back needs no other bookkeeping. requestErrors and exitConfirmations are
 * signals set beside the state, and saveState with setState let the host keep a state and put it
 * back.
 */
package com.garberen.android.ui.survey

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import com.garberen.android.api.SuccessResponse
import com.garberen.android.surveys.SurveysApi
import com.garberen.android.surveys.SurveysApi.SurveyResponse
import com.garberen.android.model.Answer
import com.garberen.android.model.Answer.FreeTextAnswer
import com.garberen.android.model.Answer.MultipleChoiceAnswer
import com.garberen.android.model.Answer.MultipleSelectAnswer
import com.garberen.android.model.Answer.RangeAnswer
import com.garberen.android.model.AnswerSubmission
import com.garberen.android.model.Question
import com.garberen.android.model.SurveySubmission
import com.garberen.android.util.LiveEvent
import com.garberen.android.util.getErrorMessage
import timber.log.Timber
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class SurveyViewModel : ViewModel() {
    private val surveysApi by lazy { SurveysApi.PROVIDER }

    private val _state = MutableLiveData<SurveyState>()

    val requestErrors = LiveEvent<Any>()
    /**
     * Set when leaving would throw away answers; in that case the state does not move to
     * ExitState.
     */
    val exitConfirmations = LiveEvent<Any>()

    val state: LiveData<SurveyState>
        get() = _state

    fun loadSurvey(surveyId: String) {
        // Any existing state, including one put back by setState, counts as already loaded, so
        // repeated calls do not fetch again.
        if (_state.value != null) {
            return
        }
        _state.value = LoadingState()
        surveysApi.getSurvey(surveyId).enqueue(object: Callback<SurveyResponse> {
            override fun onResponse(call: Call<SurveyResponse>, response: Response<SurveyResponse>) {
                val responseBody = response.body()
                if (response.isSuccessful && responseBody is SurveyResponse) {
                    val survey = responseBody.survey!!
                    // A question whose type came back null fails here with IllegalStateException
                    // naming the survey's title and id.
                    check(survey.questions.all { it.type != null }) {
                        "Unknown question type in survey ${survey.title} - ${survey.id}"
                    }
                    if (survey.hasIntroduction()) {
                        _state.value = IntroState(
                                survey = survey,
                                previousQuestions = emptyList(),
                                answers = emptyMap(),
                                animation = SlideDirection.NONE
                        )
                    } else {
                        // Without an introduction the first question is shown at once, with no
                        // history and no answers.
                        val question = survey.findQuestion(survey.firstQuestionId!!)
                        _state.value = QuestionState(
                                survey = survey,
                                question = question,
                                previousQuestions = emptyList(),
                                answers = emptyMap(),
                                animation = SlideDirection.NONE
                        )
                    }

                } else if (response.code() in 400..499) {
                    // A 4xx shows the server's message, a 5xx gets a fixed try-later message, and
                    // any other code, including a success with no body, exits with no message.
                    val errorMessage = response.getErrorMessage()
                    Timber.d(errorMessage)
                    _state.value = ExitState(errorMessage)

                } else if (response.code() in 500..599) {
                    _state.value = ExitState("Error fetching survey. Please try again later.")

                } else {
                    _state.value = ExitState()
                }
            }

            override fun onFailure(call: Call<SurveyResponse>, t: Throwable) {
                requestErrors.value = Any()
                _state.value = ExitState()
            }
        })
    }

    fun startSurvey() {
        val lastState = _state.value
        if (lastState !is IntroState) {
            throw IllegalStateException("Cannot startSurvey when not in the IntroState. Current state: $lastState")
        }
        // Starting always goes to the first question and keeps the history and answers the
        // introduction carried, so going back from the first question and starting again keeps
        // earlier answers.
        val question = lastState.survey.findQuestion(lastState.survey.firstQuestionId!!)
        _state.value = QuestionState(
                survey = lastState.survey,
                question = question,
                previousQuestions = lastState.previousQuestions,
                answers = lastState.answers,
                animation = SlideDirection.FORWARDS)
    }

    fun submitAnswer(answer: Answer) {
        Timber.d(answer.toString())
        val currentState = _state.value
        if (currentState !is QuestionState) {
            throw IllegalStateException("Can't call next from $currentState with answer: $answer")
        }
        // A multiple choice answer branches through its chosen option; every other kind follows
        // the question's own next id. A null id means this was the last question.
        val nextQuestionId = when (answer) {
            is FreeTextAnswer, is MultipleSelectAnswer, is RangeAnswer -> currentState.question.nextQuestionId
            is MultipleChoiceAnswer -> answer.choice.nextQuestionId
        }
        // The answered question joins the history, and its answer replaces any earlier one under
        // the same question id, for example after going back and answering again.
        val previousQuestions = currentState.previousQuestions + currentState.question
        val newAnswers = currentState.answers + (currentState.question.id to answer)
        if (nextQuestionId != null) {
            val question = currentState.survey.findQuestion(nextQuestionId)
            _state.value = QuestionState(
                    survey = currentState.survey,
                    question = question,
                    previousQuestions = previousQuestions,
                    answers = newAnswers,
                    animation = SlideDirection.FORWARDS)
        } else {
            // Submitting keeps the last question and the full history, so a failed submit can
            // return to that question.
            _state.value = SubmittingState(
                    survey = currentState.survey,
                    question = currentState.question,
                    previousQuestions = previousQuestions,
                    answers = newAnswers,
                    animation = SlideDirection.NONE
            )
            val surveySubmission = buildAnswers(previousQuestions, newAnswers)
            submitSurvey(currentState.survey.id, surveySubmission)
        }
    }

    fun goBack() {
        val currentState = _state.value
        Timber.d("previous from $currentState")
        // Back from loading exits at once; from the introduction, from exit or with no state it
        // goes through finishSurvey; while submitting it does nothing.
        when (currentState) {
            is LoadingState -> _state.value = ExitState()
            is IntroState, is ExitState, null -> finishSurvey()
            is SubmittingState -> {
                // Is this possible??? I don't _think_ so.
            }
            is QuestionState -> {
                // With no earlier question this is the first question: go back to the introduction
                // if the survey has one, else call finishSurvey, which for a question state only
                // sets exitConfirmations.
                val previousQuestion = currentState.previousQuestions.lastOrNull()
                if (previousQuestion == null) {
                    if (currentState.survey.hasIntroduction()) {
                        _state.value = IntroState(
                                survey = currentState.survey,
                                previousQuestions = currentState.previousQuestions,
                                answers = currentState.answers,
                                animation = SlideDirection.BACKWARDS)
                    } else {
                        finishSurvey()
                    }
                } else {
                    // Going back removes the last question from the history but keeps every
                    // answer, so the earlier answer is still there.
                    _state.value = QuestionState(
                            survey = currentState.survey,
                            question = previousQuestion,
                            previousQuestions = currentState.previousQuestions.dropLast(1),
                            answers = currentState.answers,
                            animation = SlideDirection.BACKWARDS)
                }
            }
        }
    }

    /**
     * Sets the state as given and starts no request, so a value from saveState is shown unchanged,
     * and a later loadSurvey does nothing.
     */
    fun setState(state: SurveyState) {
        _state.value = state
    }

    /**
     * Saved copies use animation NONE so a restored screen does not replay a slide. A
     * SubmittingState is saved as its question, because a restored one would have no request
     * running to move it on.
     */
    fun saveState(): SurveyState? {
        val currentState = _state.value
        Timber.d("Saving: $currentState")
        return when (currentState) {
            is IntroState -> currentState.copy(animation = SlideDirection.NONE)
            is QuestionState -> currentState.copy(animation = SlideDirection.NONE)
            is SubmittingState -> currentState.toQuestionState(SlideDirection.NONE)
            is LoadingState, null, is ExitState -> {
                // There's nothing to animate here. Just save the state.
                _state.value
            }
        }
    }

    /**
     * Must run after _state is set to SubmittingState, as submitAnswer does, because onFailure
     * rolls back from that state.
     */
    private fun submitSurvey(surveyId: String, answers: SurveySubmission) {
        surveysApi.submitSurvey(surveyId, answers).enqueue(object: Callback<SuccessResponse> {
            override fun onResponse(call: Call<SuccessResponse>, response: Response<SuccessResponse>) {
                // Only a successful response exits; an HTTP error code is handled like a network
                // failure, so the question can be retried.
                if (response.isSuccessful) {
                    _state.value = ExitState(successfulExit = true)
                } else {
                    onFailure(call, HttpException(response))
                }
            }
            override fun onFailure(call: Call<SuccessResponse>, t: Throwable) {
                // Reported through requestErrors, as a failed load is.
                requestErrors.value = Any()
                val submittingState = _state.value
                if (submittingState is SubmittingState) {
                    // Reset to the question state, so it can be retried.
                    _state.value = submittingState.toQuestionState()
                } else {
                    throw IllegalStateException("Network error, but state is not SubmittingState. current state: $submittingState")
                }
            }
        })
    }

    /**
     * Defaults to the submitting state's own animation, which submitAnswer sets to NONE; saveState
     * passes NONE itself.
     */
    private fun SubmittingState.toQuestionState(animation: SlideDirection = this.animation): QuestionState {
        return QuestionState(
                survey = survey,
                question = question,
                // The submitted question was added to the history on submit; it is current again.
                previousQuestions = previousQuestions.dropLast(1),
                answers = answers,
                animation = animation
        )
    }

    private fun buildAnswers(
        questions: List<Question>,
        answers: Map<String, Answer>
    ): SurveySubmission {
        // Answers stay when going back, so the map can hold answers to branches that were left.
        // Example: A's choice led to B, B was answered, then the user went back and picked a
        // choice leading to C; the history is [A, C], so B's answer is filtered out.
        val questionIds = questions.map { it.id }
        val allValidAnswers = answers.filterKeys { questionIds.contains(it) }
        // Text, single choice and range answers fill choiceValue, with the range value written as
        // a string; multi-select answers fill choiceValues with one value per chosen option.
        val answerSubmissions = allValidAnswers.values.map { answer ->
            when (answer) {
                is FreeTextAnswer -> AnswerSubmission(answer.questionId, choiceValue = answer.text)
                is MultipleSelectAnswer -> AnswerSubmission(answer.questionId, choiceValues = answer.choices.map { it.value })
                is MultipleChoiceAnswer -> AnswerSubmission(answer.questionId, choiceValue = answer.choice.value)
                is RangeAnswer -> AnswerSubmission(answer.questionId, choiceValue = answer.value.toString())
            }
        }
        return SurveySubmission(answerSubmissions)
    }

    private fun finishSurvey() {
        when (val currentState = _state.value) {
            is IntroState -> {
                // At the introduction, once answers exist exitConfirmations is raised instead of
                // exiting, since they would be lost; with no answers it exits.
                if (currentState.answers.isNotEmpty()) {
                    exitConfirmations.value = Any()
                } else {
                    _state.value = ExitState()
                }
            }
            is QuestionState -> {
                // Leaving mid-survey never exits directly; it only raises exitConfirmations.
                exitConfirmations.value = Any()
            }
            else -> {
                // Any other state, including an exit or no state at all, moves straight to
                // ExitState.
                _state.value = ExitState()
            }
        }
    }
}
