/*
 * Fixed-size logo image that, when tapped, opens the Mindbody website in whatever app handles a
 * view intent.
 */
package com.garberen.android.ui.views

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.widget.ImageView

import com.niido.niidomd.R

class MindbodyLogoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : ImageView(context, attrs, defStyle) {
    /**
     * Both dimensions are read once at construction and truncated to whole pixels by toInt.
     */
    private val logoWidth: Int =
        context.resources.getDimension(R.dimen.mindbody_logo_width).toInt()
    private val logoHeight: Int =
        context.resources.getDimension(R.dimen.mindbody_logo_height).toInt()

    init {
        setImageResource(R.drawable.mindbody_logo)
        contentDescription = context.getString(R.string.content_description_mindbody_logo)
        setOnClickListener {
            context.startActivity(
                Intent(Intent.ACTION_VIEW).setData(mindbodyUri)
            )
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Ignores both measure specs, so the view keeps these sizes whatever the parent offers.
        setMeasuredDimension(logoWidth, logoHeight)
    }
}
