/*
 * Small PackageManager helpers that check whether a package is installed and build an intent for
 * this app's system settings page.
 */
package com.garberen.android.util

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings

fun isPackageInstalled(context: Context, packageId: String): Boolean {

    val packageManager = context.packageManager
    return try {
        // The returned info is discarded; only whether the lookup throws NameNotFoundException
        // matters.
        packageManager.getPackageInfo(packageId, PackageManager.GET_ACTIVITIES)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}

fun createAppSettingsIntent(context: Context): Intent {
    val uri = Uri.fromParts("package", context.packageName, null)
    return Intent()
            .setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData(uri)
}
