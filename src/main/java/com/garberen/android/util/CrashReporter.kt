package com.garberen.android.util

import android.util.Log

/**
 * Reports unexpected exceptions and noteworthy states. There is no crash service: reports go to
 * the log.
 */
object CrashReporter {
    private const val TAG = "CrashReporter"

    @JvmStatic
    @JvmOverloads
    fun logException(throwable: Throwable, severity: String = "error") {
        Log.e(TAG, "[$severity] ${throwable.message}", throwable)
    }

    @JvmStatic
    @JvmOverloads
    fun logMessage(message: String, severity: String = "info", extraInformation: Map<String, String> = emptyMap()) {
        Log.w(TAG, "[$severity] $message" + if (extraInformation.isEmpty()) "" else " $extraInformation")
    }
}
