/*
 * Shows a labelled field with a progress spinner and an image preview for a photo. The init block
 * styles the field, inflates its child layout and reads the label from XML. Callers are expected
 * to call showPreviewLoading first and then setImagePreview, which hides the spinner and displays
 * the bitmap.
 */
package com.garberen.android.ui.views

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.garberen.android.util.ImageLoader
import com.niido.niidomd.R

open class AddPhotoView2 @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    init {
        // setForeground on a non-FrameLayout only exists from API 23, so older devices get no
        // ripple.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val attrArray = context.obtainStyledAttributes(
                    intArrayOf(android.R.attr.selectableItemBackgroundBorderless)
            )
            val ripple = attrArray.getDrawable(0)
            // Recycling the TypedArray right after reading keeps it out of use once its value has
            // been taken.
            attrArray.recycle()
            setForeground(ripple)
        }
        setBackground(ContextCompat.getDrawable(context, R.drawable.inset_field_background))

        // Inflate and bind the XML layout for this View.
        val inflater = context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Passing this as the root attaches the layout's children directly to this
        // ConstraintLayout.
        inflater.inflate(R.layout.view_add_photo, this)

        // Read the label text from the XML attributes.
        if (attrs != null) {
            val attrArray = context.obtainStyledAttributes(attrs, R.styleable.AddPhotoView2)
            // Index 0 is the first attribute in the AddPhotoView2 styleable. When the view is
            // built in code without attrs, the label keeps the layout's default text.
            val label = attrArray.getString(0)
            attrArray.recycle()

            findViewById<TextView>(R.id.addPhotoViewLabel).text = label
        }
    }

    fun showPreviewLoading() {
        findViewById<ProgressBar>(R.id.addPhotoViewPreviewLoading).visibility = View.VISIBLE
    }

    /**
     * This is the only place the spinner is hidden, so a preview shown without this call leaves it
     * visible.
     */
    fun setImagePreview(bitmap: Bitmap) {
        findViewById<ProgressBar>(R.id.addPhotoViewPreviewLoading).visibility = View.GONE
        ImageLoader.with(this).load(bitmap).into(
                findViewById<ImageView>(R.id.addPhotoViewPreviewImage)
        )
    }
}
