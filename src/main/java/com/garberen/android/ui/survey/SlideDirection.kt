package com.garberen.android.ui.survey

/**
 * Order matters to callers only by name; states store this via its name, so renaming a constant
 * breaks restoring saved states.
 */
enum class SlideDirection {
    /** Do not animate the transition between this state and the previous one. */
    NONE,
    /** Animate the transition between previous states in the forwards direction */
    FORWARDS,
    /** Animate the transition between previous states in the backwards direction */
    BACKWARDS
}
