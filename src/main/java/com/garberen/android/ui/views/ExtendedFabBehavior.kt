/*
 * Coordinator behavior that offsets an ExtendedFAB by the height of a Snackbar layout in the same
 * CoordinatorLayout.
 */
package com.garberen.android.ui.views

import android.content.Context
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.Snackbar
import android.util.AttributeSet
import android.view.View

/**
 * Moves the [ExtendedFAB] up while a [Snackbar] is shown and puts it back once the
 * [Snackbar] is removed.
 */
class ExtendedFabBehavior(context: Context, attrs: AttributeSet) : CoordinatorLayout.Behavior<ExtendedFAB>(context, attrs) {

    override fun layoutDependsOn(parent: CoordinatorLayout, child: ExtendedFAB, dependency: View): Boolean {
        return dependency is Snackbar.SnackbarLayout
    }

    override fun onDependentViewChanged(parent: CoordinatorLayout, child: ExtendedFAB, dependency: View): Boolean {
        // Shifts by the full Snackbar height, so a 48-pixel bar lifts the button by 48 pixels.
        // Returning true tells the layout that the child moved.
        child.translationY = -dependency.height.toFloat()
        return true
    }

    override fun onDependentViewRemoved(parent: CoordinatorLayout, child: ExtendedFAB, dependency: View) {
        super.onDependentViewRemoved(parent, child, dependency)
        // Resets the offset so the button returns to its laid-out position.
        child.translationY = 0.0f
    }
}
