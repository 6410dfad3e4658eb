/*
 * Supplies the identification headers sent with API calls. Token and domain are read from
 * Application on every call, with a null token becoming an empty string. Device model and OS
 * version are captured once, when the object is first used.
 */
package com.garberen.android.api

import android.os.Build
import com.garberen.android.Application

object Headers {
    private const val API_VERSION = "9"

    /**
     * Build fields can be null, so both fall back to an empty string rather than leaving the
     * header value null.
     */
    private val deviceModel: String = Build.MODEL ?: ""
    private val osVersion: String = Build.VERSION.RELEASE ?: ""

    fun getToken(): String {
        val application = Application.getInstance()
        return application.authToken ?: ""
    }

    fun getDomain(): String {
        val application = Application.getInstance()
        return application.appNameHeader
    }

    @JvmStatic
    fun getHeaders(): Map<String, String> {
        return mapOf(
                "X-Mobile-Doorman-Token" to getToken(),
                "X-Mobile-Doorman-Api-Version" to API_VERSION,
                "X-Mobile-Doorman-Domain" to getDomain(),
                "X-Mobile-Doorman-App-Version" to "3.15.30",
                "X-Mobile-Doorman-App-Build-Number" to "34",
                "X-Mobile-Doorman-Device-Name" to deviceModel,
                "X-Mobile-Doorman-Device-Platform" to "Android",
                "X-Mobile-Doorman-Device-Version" to osVersion)
    }

    /**
     * Returns only the token, API version and domain entries, a subset of the full set built by
     * getHeaders.
     */
    fun getPartialHeaders(): Map<String, String> {
        return mapOf(
                "X-Mobile-Doorman-Token" to Headers.getToken(),
                "X-Mobile-Doorman-Api-Version" to API_VERSION,
                "X-Mobile-Doorman-Domain" to Headers.getDomain()
        )
    }
}
