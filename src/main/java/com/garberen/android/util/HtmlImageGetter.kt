/*
 * Supplies images for Html.fromHtml text. Each request returns an empty placeholder drawable at
 * once while the image loader fetches the bitmap in the background. When the bitmap arrives, the
 * target posts to the TextView's thread, sizes the image to the view's width and hands it to the
 * placeholder. It then reassigns the text so the layout picks up the new bounds.
 */
package com.garberen.android.util

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.Html
import android.widget.TextView
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

class HtmlImageGetter(private val context: Context, private val textView: TextView) : Html.ImageGetter {

    override fun getDrawable(source: String?): Drawable {
        val resources = context.resources
        val urlDrawable = UrlDrawable(resources)
        val target = BitmapTarget(urlDrawable)
        // If the activity is finishing or destroyed no load starts, and the placeholder stays
        // empty and draws nothing.
        if (context.isActivityAlive()) {
            ImageLoader.with(context).asBitmap().load(source).into(target)
        }
        return urlDrawable
    }

    private class UrlDrawable(resources: Resources) : BitmapDrawable(resources) {

        private var drawable: Drawable? = null

        fun setDrawable(drawable: Drawable?) {
            this.drawable = drawable
        }

        override fun draw(canvas: Canvas?) {
            drawable?.draw(canvas)
        }
    }

    private inner class BitmapTarget(private val urlDrawable: UrlDrawable) : SimpleTarget<Bitmap>() {

        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
            val bitmapDrawable = BitmapDrawable(context.resources, resource)
            textView.post {
                val width = textView.width
                // Keeps the aspect ratio at the view's width: a 300x200 bitmap in a 600-pixel-wide
                // view gets height 600*200/300 = 400.
                val height = width * bitmapDrawable.intrinsicHeight / bitmapDrawable.intrinsicWidth
                val imageBounds = Rect(0, 0, width, height)
                bitmapDrawable.bounds = imageBounds
                urlDrawable.bounds = imageBounds
                urlDrawable.setDrawable(bitmapDrawable)
                textView.text = textView.text
                textView.invalidate()
            }
        }
    }
}
