/*
 * Loads images into ImageViews, but only while the owning activity is still alive. A placeholder
 * drawable shows while an image loads, and a solid light gray fill stands in when there is no URL.
 * Both paths use a cross-fade and report to the optional listener.
 */
package com.garberen.android.util

import android.arch.lifecycle.Lifecycle
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.widget.ImageView
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.niido.niidomd.R

fun ImageView.loadImage(url: String?, listener: RequestListener<Drawable>? = null) {
    if (!url.isNullOrEmpty()) {
        if (context.isActivityAlive()) {
            ImageLoader.with(this)
                    .load(url)
                    .placeholder(R.drawable.light_gray_placeholder)
                    .centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .listener(listener)
                    .into(this)
        }
    } else {
        // If there's no URL, just display a gray rectangle
        if (context.isActivityAlive()) {
            // Loading the color through the image loader keeps the cross-fade and still notifies
            // the listener.
            val colorDrawable = ColorDrawable(ContextCompat.getColor(context, R.color.lightGray))
            ImageLoader.with(this)
                    .load(colorDrawable)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .listener(listener)
                    .into(this)
        }
    }
}

fun Context.isActivityAlive(): Boolean {
    // Only AppCompatActivity contexts are checked; any other context, such as the application,
    // counts as alive.
    if (this is AppCompatActivity) {
        val lifecycle = this.lifecycle
        if (lifecycle.currentState == Lifecycle.State.DESTROYED || isFinishing) {
            return false
        }
    }
    return true
}
