package com.garberen.android.ui.survey

import android.os.Parcelable

/**
 * Sealed so the survey state can only be a loading, intro, question, submitting or exit state,
 * each carrying its transition animation.
 */
sealed class SurveyState(
        open val animation: SlideDirection
) : Parcelable
