/*
 * Hands a context or a view straight to Glide, whose request manager ties image loads to that
 * owner's lifecycle.
 */
package com.garberen.android.util

import android.content.Context
import android.view.View
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager

/**
 * The app's entry to Glide.
 */
object ImageLoader {
    @JvmStatic
    fun with(context: Context): RequestManager = Glide.with(context)

    @JvmStatic
    fun with(view: View): RequestManager = Glide.with(view)
}
