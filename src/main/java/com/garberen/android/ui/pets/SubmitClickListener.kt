/*
 * Handles submit taps for the pet form: after debouncing, it runs validateForm and opens the
 * signature step only if every check passes.
 */
package com.garberen.android.ui.pets

import android.view.View
import com.garberen.android.util.DebouncedClickListener

class SubmitClickListener(private val firstDelay: Long, eachDelay: Long, private val activity: RegisterPetActivity) : DebouncedClickListener(eachDelay) {

    override fun onDebouncedClick(view: View) {
        val isValid = activity.validateForm()
        if (isValid) activity.showAcknowledgementFragment()
    }
}
