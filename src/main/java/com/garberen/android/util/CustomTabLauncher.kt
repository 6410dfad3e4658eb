package com.garberen.android.util

import android.content.Context
import android.net.Uri
import android.support.customtabs.CustomTabsIntent

/**
 * Opens a web page in a custom tab, or in the browser where custom tabs are not supported.
 */
object CustomTabLauncher {

    @JvmStatic
    fun openCustomTab(url: String, context: Context) {
        CustomTabsIntent.Builder().build().launchUrl(context, Uri.parse(url))
    }
}
