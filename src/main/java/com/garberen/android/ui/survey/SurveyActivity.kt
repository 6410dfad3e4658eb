/*
 * Runs one survey on screen. It reads the survey id extra, observes the view model's state and
 * redraws the single child of the surveyContent frame for each state: loading, intro, question,
 * submitting or exit. For questions, createQuestionView builds a view per question type and wires
 * listener classes that turn input into Answer objects for viewModel.submitAnswer.
 * animateTransition then slides the new view in over the old one. The view-model state is saved to
 * and restored from the bundle under "view_model_state", and both back routes go to
 * viewModel.goBack.
 */
package com.garberen.android.ui.survey

import android.animation.ValueAnimator
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.v7.widget.Toolbar
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.core.animation.addListener
import androidx.core.view.children

import com.afollestad.materialdialogs.MaterialDialog
import com.garberen.android.model.Answer
import com.garberen.android.model.Question
import com.garberen.android.model.QuestionType
import com.garberen.android.util.HtmlImageGetter
import com.garberen.android.util.TrackedActivity
import com.garberen.android.util.hideKeyboard
import com.garberen.android.util.CrashReporter.logMessage
import com.garberen.android.util.showToast
import com.niido.niidomd.R
import com.trafi.ratingseekbar.RatingSeekBar
import timber.log.Timber

class SurveyActivity : TrackedActivity() {
    override val screenName: String?
        get() = "Survey"

    /**
     * Scoped to this activity, so the same view model outlives configuration changes; lazy, so it
     * is fetched on first access, which happens in onCreate.
     */
    private val viewModel by lazy { ViewModelProviders.of(this).get(SurveyViewModel::class.java) }

    /**
     * Non-null only while a slide runs, and onEnd clears it. animateTransition checks it, so a
     * second transition during a slide jumps straight to the new view.
     */
    private var currentAnimator: ValueAnimator? = null

    /**
     * Lazy because resources are only usable once the activity is attached; holds the platform's
     * short animation time in milliseconds.
     */
    private val animationDuration: Long by lazy {
        resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_survey)

        // On API 19 and older, the bar's drawable is tinted by hand with the accent color.
        // mutate() gives this bar its own drawable, so the filter doesn't reach others that share
        // the same constant state.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            val primaryColor = resources.getColor(R.color.colorHomeAccent)
            val progressDrawable = findViewById<ProgressBar>(R.id.surveyProgressBar).progressDrawable.mutate()
            progressDrawable.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN)
            findViewById<ProgressBar>(R.id.surveyProgressBar).progressDrawable = progressDrawable
        }
        // The toolbar's navigation button goes through the same goBack call as the system back
        // button in onBackPressed.
        findViewById<Toolbar>(R.id.surveyToolbar).setNavigationOnClickListener {
            viewModel.goBack()
        }

        // Only a SurveyState saved by onSaveInstanceState under the same key is restored; a
        // missing or other-typed value leaves the view model's state untouched. This runs before
        // observation starts.
        if (bundle != null) {
            val state = bundle.get("view_model_state") as? SurveyState
            if (state != null) {
                viewModel.setState(state)
            }
        }
        // Without a String survey id, the activity logs, finishes and returns early, so no
        // observers are attached and no survey loads. createIntent writes this key.
        val surveyId = intent?.extras?.get("com.garberen.android.extras.survey_id") as? String
            ?: run {
                logMessage("${javaClass.simpleName} started with invalid or missing extra com.garberen.android.extras.survey_id")
                finish()
                return
            }
        observeSurveyState(surveyId)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // SurveyState is stored as a Parcelable under the key that onCreate reads back.
        outState.putParcelable("view_model_state", viewModel.saveState())
        super.onSaveInstanceState(outState)
    }

    /**
     * super is not called, so back never finishes the activity directly; the view model decides
     * what happens.
     */
    override fun onBackPressed() {
        viewModel.goBack()
    }

    /**
     * The observers are tied to this activity's lifecycle, so they stop when it is destroyed.
     */
    private fun observeSurveyState(surveyId: String) {
        viewModel.state.observe(this, Observer<SurveyState> { state ->
            Timber.d(state.toString())
            // The bar shows only during questions and submission, and it runs indeterminate while
            // an answer is being submitted.
            findViewById<ProgressBar>(R.id.surveyProgressBar).visibility =
                if (state is QuestionState || state is SubmittingState) View.VISIBLE else View.GONE
            findViewById<ProgressBar>(R.id.surveyProgressBar).isIndeterminate = state is SubmittingState
            when {
                // The loading layout is attached directly with no animation. Later intro and
                // question states need this view, or another child at index 0, as the view to
                // slide out.
                state is LoadingState -> findViewById<FrameLayout>(R.id.surveyContent).run {
                    removeAllViews()
                    layoutInflater.inflate(R.layout.content_survey_loading, findViewById(R.id.surveyContent), true)
                }
                state is IntroState -> {
                    findViewById<Toolbar>(R.id.surveyToolbar).title = state.survey.title
                    findViewById<ProgressBar>(R.id.surveyProgressBar).max = state.survey.progressMax
                    findViewById<ProgressBar>(R.id.surveyProgressBar).progress = 0
                    // Throws when the frame has no child to slide out.
                    val currentView = findViewById<FrameLayout>(R.id.surveyContent).getChildAt(0)
                        ?: throw IllegalArgumentException("No current view while moving to $state")
                    // Inflated with the frame as parent for layout params but not attached;
                    // animateTransition adds it.
                    val introView =
                        layoutInflater.inflate(R.layout.content_survey_intro, findViewById(R.id.surveyContent), false)
                    // HtmlImageGetter supplies the drawables for img tags in the HTML description.
                    val htmlGetter = HtmlImageGetter(this, introView.findViewById(R.id.surveyIntroDescription))
                    introView.findViewById<TextView>(R.id.surveyIntroDescription).apply {
                        // API 24 and up use the overload with flags in compact mode; older
                        // versions fall back to the deprecated overload.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            text = Html.fromHtml(
                                state.survey.description,
                                Html.FROM_HTML_MODE_COMPACT,
                                htmlGetter,
                                null)
                        } else {
                            @Suppress("DEPRECATION")
                            text = Html.fromHtml(state.survey.description, htmlGetter, null)
                        }
                    }
                    introView.findViewById<Button>(R.id.surveyStartButton).setOnClickListener {
                        viewModel.startSurvey()
                    }
                    animateTransition(findViewById(R.id.surveyContent), currentView, introView, state.animation)
                }
                state is QuestionState -> {
                    findViewById<Toolbar>(R.id.surveyToolbar).title = state.survey.title
                    findViewById<ProgressBar>(R.id.surveyProgressBar).max = state.survey.progressMax
                    // Progress comes from the question itself and is measured against the survey's
                    // progressMax; for example, question progress 3 with a max of 10 fills the bar
                    // to 30%.
                    findViewById<ProgressBar>(R.id.surveyProgressBar).progress = state.question.progress
                    val currentView = findViewById<FrameLayout>(R.id.surveyContent).getChildAt(0)
                        ?: throw IllegalArgumentException("No current view while moving to $state")
                    // Answers are keyed by question id, so returning to a question pre-fills
                    // whatever was answered before.
                    val previousAnswer = state.answers[state.question.id]
                    val questionView = createQuestionView(state.question, previousAnswer)
                    animateTransition(findViewById(R.id.surveyContent), currentView, questionView, state.animation)
                }
                // Both toasts can show if a message is set and the exit succeeded; finish follows
                // either way.
                state is ExitState -> {
                    state.toastMessage?.let { showToast(it, duration = Toast.LENGTH_LONG) }
                    if (state.successfulExit) {
                        Toast.makeText(this, R.string.survey_toast_thanks, Toast.LENGTH_LONG).show()
                    }
                    finish()
                }
                // The current question's Next button is disabled for the submission, and YES_NO
                // and MULTIPLE_CHOICE share the radio layout's button. A null type throws
                // IllegalStateException.
                state is SubmittingState -> {
                    val currentView = findViewById<FrameLayout>(R.id.surveyContent).getChildAt(0)
                    when (state.question.type ?: throwUnknownQuestionType()) {
                        QuestionType.FREE_TEXT ->
                            currentView.findViewById<Button>(R.id.surveyQuestionFreeTextNextButton).isEnabled = false
                        QuestionType.RANGE ->
                            currentView.findViewById<Button>(R.id.surveyQuestionRangeNextButton).isEnabled = false
                        QuestionType.MULTIPLE_SELECT ->
                            currentView.findViewById<Button>(R.id.surveyQuestionMultipleSelectNextButton).isEnabled = false
                        QuestionType.YES_NO,
                        QuestionType.MULTIPLE_CHOICE ->
                            currentView.findViewById<Button>(R.id.surveyQuestionMultipleChoiceNextButton).isEnabled = false
                    }
                }
                else -> {}
            }
        })
        // Failed requests, to load or to submit, show a toast.
        viewModel.requestErrors.observe(this, Observer<Any?> { showToast() })
        // Leaving with answers asks first; exiting finishes the activity and discards progress.
        viewModel.exitConfirmations.observe(this, Observer<Any?> {
            // Cancel has no callback, so it only closes the dialog and the survey stays as it was.
            MaterialDialog.Builder(this)
                .content("Progress will be lost.")
                .negativeText(R.string.cancel)
                .positiveText(R.string.exit)
                .onPositive(MaterialDialog.SingleButtonCallback { _, _ ->
                    finish()
                })
                .show()
        })

        // Loading starts after all observers are attached, so the states and errors it produces
        // have a receiver.
        viewModel.loadSurvey(surveyId)
    }

    /**
     * Returns Nothing so it can sit on the right of an elvis; it is used when a question has a
     * null type.
     */
    private fun throwUnknownQuestionType(): Nothing =
        throw IllegalStateException("Survey with unknown question type")

    /**
     * Each view is inflated against the content frame for layout params but left detached, and it
     * is pre-filled from the previous answer when one fits. Its Next button becomes Submit on the
     * last question, and every submit listener forwards to onAnswer.
     */
    private fun createQuestionView(question: Question, answer: Answer?): View {
        val onAnswer: (Answer) -> Unit = { answer -> viewModel.submitAnswer(answer) }
        return when (question.type ?: throwUnknownQuestionType()) {
            QuestionType.FREE_TEXT -> {
                layoutInflater.inflate(
                    R.layout.content_survey_question_free_text,
                    findViewById<FrameLayout>(R.id.surveyContent),
                    false).also { questionView ->
                    questionView.findViewById<TextView>(R.id.surveyQuestionFreeTextText).text = question.text
                    // The watcher is added before the previous text is restored, so setText fires
                    // it and a restored answer enables Next at once.
                    questionView.findViewById<EditText>(R.id.surveyQuestionFreeTextInput).addTextChangedListener(
                        FreeTextWatcher(questionView)
                    )
                    // Only a FreeTextAnswer is restored; an answer of any other type is ignored
                    // here.
                    if (answer != null && answer is Answer.FreeTextAnswer) {
                        questionView.findViewById<EditText>(R.id.surveyQuestionFreeTextInput).setText(answer.text)
                    }
                    if (question.isLastQuestion) {
                        questionView.findViewById<Button>(R.id.surveyQuestionFreeTextNextButton)
                            .setText(R.string.survey_question_button_submit)
                    }
                    questionView.findViewById<Button>(R.id.surveyQuestionFreeTextNextButton).setOnClickListener(
                        FreeTextSubmitListener(
                            questionView,
                            onAnswer,
                            question
                        )
                    )
                    questionView.findViewById<EditText>(R.id.surveyQuestionFreeTextInput).setOnTouchListener(
                        ParentInterceptTouchListener
                    )
                    // Handler() binds to this thread's looper, which is the main one here. By the
                    // time 200 ms have passed, animateTransition has already added the view, and
                    // the runnable then taps the input.
                    Handler().postDelayed(TouchEventRunnable(questionView), 200)
                }
            }
            QuestionType.RANGE -> {
                layoutInflater.inflate(
                    R.layout.content_survey_question_range,
                    findViewById<FrameLayout>(R.id.surveyContent),
                    false).also { questionView ->
                    questionView.findViewById<TextView>(R.id.surveyQuestionRangeText).text = question.text
                    // The listener goes on before setProgress, so a change callback from that call
                    // already fills the tag that RangeSubmitListener reads.
                    questionView.findViewById<RatingSeekBar>(R.id.surveyQuestionRangeRatingSeekBar).setOnSeekBarChangeListener(
                        RatingChangeListener(questionView)
                    )
                    // Starts at the previous RangeAnswer's value, say 8, or at 5 when there is
                    // none.
                    questionView.findViewById<RatingSeekBar>(R.id.surveyQuestionRangeRatingSeekBar).setProgress(
                        (answer as? Answer.RangeAnswer)?.value ?: 5)
                    if (question.isLastQuestion) {
                        questionView.findViewById<Button>(R.id.surveyQuestionRangeNextButton)
                            .setText(R.string.survey_question_button_submit)
                    }
                    questionView.findViewById<Button>(R.id.surveyQuestionRangeNextButton).setOnClickListener(
                        RangeSubmitListener(
                            questionView,
                            onAnswer,
                            question
                        )
                    )
                    // Non-text questions hide the keyboard that a previous free-text question may
                    // have left open.
                    findViewById<FrameLayout>(R.id.surveyContent).hideKeyboard()
                }
            }
            QuestionType.MULTIPLE_SELECT -> {
                layoutInflater.inflate(
                    R.layout.content_survey_question_multiple_select,
                    findViewById<FrameLayout>(R.id.surveyContent),
                    false).also { questionView ->
                    questionView.findViewById<TextView>(R.id.surveyQuestionMultipleSelectText).text = question.text
                    // Choices from an earlier MultipleSelectAnswer start checked; any other answer
                    // type starts with none checked.
                    val previousChoices = (answer as? Answer.MultipleSelectAnswer)?.choices ?: listOf()
                    question.choices.forEach { choice ->
                        val checkBox = layoutInflater.inflate(
                            R.layout.content_survey_question_multiple_select_check_box,
                            questionView.findViewById(R.id.surveyQuestionMultipleSelectCheckBoxLayout),
                            false) as CheckBox
                        checkBox.text = choice.text
                        // The tag carries the Choice that MultipleSelectSubmitListener reads back;
                        // membership in previousChoices uses equals.
                        checkBox.tag = choice
                        checkBox.isChecked = choice in previousChoices
                        questionView.findViewById<LinearLayout>(R.id.surveyQuestionMultipleSelectCheckBoxLayout).addView(
                            checkBox)
                    }
                    if (question.isLastQuestion) {
                        questionView.findViewById<Button>(R.id.surveyQuestionMultipleSelectNextButton)
                            .setText(R.string.survey_question_button_submit)
                    }
                    questionView.findViewById<Button>(R.id.surveyQuestionMultipleSelectNextButton).setOnClickListener(
                        MultipleSelectSubmitListener(
                            questionView,
                            onAnswer,
                            question
                        )
                    )
                    findViewById<FrameLayout>(R.id.surveyContent).hideKeyboard()
                }
            }
            // YES_NO and MULTIPLE_CHOICE share one layout: one radio button per choice, each
            // tagged with its Choice for MultipleChoiceSubmitListener.
            QuestionType.YES_NO, QuestionType.MULTIPLE_CHOICE -> {
                layoutInflater.inflate(
                    R.layout.content_survey_question_multiple_choice,
                    findViewById<FrameLayout>(R.id.surveyContent),
                    false).also { questionView ->
                    questionView.findViewById<TextView>(R.id.surveyQuestionMultipleChoiceText).text = question.text
                    question.choices.forEach { choice ->
                        val radioButton = layoutInflater.inflate(
                            R.layout.content_survey_question_multiple_choice_radio_button,
                            questionView.findViewById(R.id.surveyQuestionMultipleChoiceRadioGroup),
                            false) as RadioButton
                        radioButton.text = choice.text
                        radioButton.tag = choice
                        questionView.findViewById<RadioGroup>(R.id.surveyQuestionMultipleChoiceRadioGroup).addView(
                            radioButton
                        )
                    }
                    // RadioCheckListener is set before the check() below, so restoring an answer
                    // also enables Next.
                    questionView.findViewById<RadioGroup>(R.id.surveyQuestionMultipleChoiceRadioGroup).setOnCheckedChangeListener(
                        RadioCheckListener(questionView)
                    )
                    if (answer != null) {
                        // For these types, a previous answer must be a MultipleChoiceAnswer;
                        // otherwise building the view throws IllegalStateException.
                        val choice = (answer as? Answer.MultipleChoiceAnswer)?.choice
                            ?: throw IllegalStateException("Cannot inflate question view with invalid answer $answer")

                        // The button is found by tag equality and checked by id, which RadioGroup
                        // generates for added children that lack one. With no match, -1 clears the
                        // selection.
                        questionView.findViewById<RadioGroup>(R.id.surveyQuestionMultipleChoiceRadioGroup).check(
                            questionView.findViewById<RadioGroup>(R.id.surveyQuestionMultipleChoiceRadioGroup).children.find { view ->
                                view.tag == choice
                            }?.id ?: -1)
                    }
                    if (question.isLastQuestion) {
                        questionView.findViewById<Button>(R.id.surveyQuestionMultipleChoiceNextButton)
                            .setText(R.string.survey_question_button_submit)
                    }
                    questionView.findViewById<Button>(R.id.surveyQuestionMultipleChoiceNextButton).setOnClickListener(
                        MultipleChoiceSubmitListener(
                            questionView,
                            onAnswer,
                            question
                        )
                    )
                    findViewById<FrameLayout>(R.id.surveyContent).hideKeyboard()
                }
            }
        }
    }

    /**
     * Only one slide runs at a time. If one is in progress, end() jumps it to its end state and
     * runs its onEnd cleanup, and the new view then replaces everything without animation.
     */
    private fun animateTransition(container: ViewGroup, oldView: View, newView: View, direction: SlideDirection) {
        if (currentAnimator != null) {
            currentAnimator?.end()
            currentAnimator = null
            container.removeAllViews()
            container.addView(newView)

        } else {
            when (direction) {
                SlideDirection.NONE -> {
                    container.removeAllViews()
                    container.addView(newView)
                }
                SlideDirection.FORWARDS -> {
                    container.addView(newView)
                    // Animates a fraction from 0 to 1 over the short duration, easing with
                    // FastOutSlowIn.
                    currentAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
                        duration = animationDuration
                        interpolator = android.support.v4.view.animation.FastOutSlowInInterpolator()
                        // The cast binds before the multiply. With a width of 1080 at fraction
                        // 0.5, the old view sits at -540 and the new one at 540; at 1 they reach
                        // -1080 and 0, so the content moves left.
                        addUpdateListener { animator ->
                            (container.width * animator.animatedValue as Float).also { xTranslation ->
                                oldView.translationX = -xTranslation
                                newView.translationX = container.width - xTranslation
                            }
                        }
                        // On end, the old view is removed, leaving the new one as the frame's only
                        // child for the next state to find at index 0.
                        addListener(onEnd = {
                            currentAnimator = null
                            container.removeView(oldView)
                        })
                        start()
                    }
                }
                SlideDirection.BACKWARDS -> {
                    container.addView(newView)
                    currentAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
                        duration = animationDuration
                        interpolator = android.support.v4.view.animation.FastOutSlowInInterpolator()
                        // Mirror of forwards: at fraction 0.5 with a width of 1080, the old view
                        // sits at 540 and the new one at -540, so the content moves right.
                        addUpdateListener { animator ->
                            (container.width * animator.animatedValue as Float).also { xTranslation ->
                                oldView.translationX = xTranslation
                                newView.translationX = -(container.width - xTranslation)
                            }
                        }
                        addListener(onEnd = {
                            currentAnimator = null
                            container.removeView(oldView)
                        })
                        start()
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Builds the launch intent. The extra key must match the one onCreate reads, or the
         * activity finishes at once.
         */
        fun createIntent(context: Context, surveyId: String): Intent =
            Intent(context, SurveyActivity::class.java).apply {
                putExtra("com.garberen.android.extras.survey_id", surveyId)
            }
    }
}
