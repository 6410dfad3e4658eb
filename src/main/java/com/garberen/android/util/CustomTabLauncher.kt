package com.garberen.android.util

import android.content.Context
import android.net.Uri
import android.support.customtabs.CustomTabsIntent

/**
 * Opens a web page in a Custom Tab (or the browser where none is available).
 */
object CustomTabLauncher {
    @JvmStatic
    fun openCustomTab(url: String, context: Context) {
        CustomTabsIntent.Builder().build().launchUrl(context, Uri.parse(url))
    }
}
