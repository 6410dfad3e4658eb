package com.garberen.android.util

import android.content.Context
import android.net.Uri
import android.support.customtabs.CustomTabsIntent

/**
 * Opens web links in a Custom Tab (the browser when none is available) over the calling screen.
 */
object CustomTabLauncher {
    @JvmStatic
    fun openCustomTab(url: String, context: Context) {
        CustomTabsIntent.Builder().build().launchUrl(context, Uri.parse(url))
    }
}
