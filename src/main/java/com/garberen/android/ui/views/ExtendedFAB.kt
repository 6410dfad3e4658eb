/*
 * Builds a clickable floating button with a ripple foreground, an elevated shadow, a custom
 * background and a text label from its inflated layout. Calling setExtended shows or hides that
 * label.
 */
package com.garberen.android.ui.views

import android.content.Context
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.garberen.android.util.DensityUtils
import com.niido.niidomd.R

class ExtendedFAB @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    init {
        foreground = ContextCompat.getDrawable(context, R.drawable.extended_fab_ripple)
        // DensityUtils.dpToPx converts the 6 passed here, and the result is cast to Float for
        // elevation.
        elevation = DensityUtils.dpToPx(context, 6).toFloat()
        isClickable = true

        background = ContextCompat.getDrawable(context, R.drawable.extended_fab_background)

        // Inflate and bind the XML layout for this View.
        val inflater = context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.view_extended_fab, this)
    }

    fun setExtended(extended: Boolean) {
        // GONE rather than INVISIBLE, so the hidden text takes no layout space.
        findViewById<TextView>(R.id.extendedFabText).visibility =
                if (extended) View.VISIBLE else View.GONE
    }

}
