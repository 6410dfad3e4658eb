/*
 * Keeps app-wide string values and per-page visited flags in one private SharedPreferences file,
 * reached through the application context. Each setter writes through the shared edit helper, and
 * each getter reads a fixed key with its own default.
 */
package com.garberen.android

import android.content.Context
import android.content.SharedPreferences

/**
 * Provides a simple interface to persistent application-level key-value storage.
 */
object AppPreferences {
    private val appContext: Context
        get() = Application.getAppContext()

    /**
     * Opened on first use, so the application context must be available before any getter or
     * setter runs.
     */
    private val preferences by lazy {
        appContext.getSharedPreferences("com.garberen.android.shared_preferences", Context.MODE_PRIVATE)
    }

    /**
     * Runs every change in the block on one Editor, then apply() commits it in memory at once and
     * writes to disk in the background.
     */
    private fun edit(prefs: SharedPreferences, block: SharedPreferences.Editor.() -> Unit): Unit = with(prefs.edit()) {
        block()
        apply()
    }

    @JvmStatic
    fun getAuthToken(): String? = preferences.getString("authToken", null)
    @JvmStatic
    fun setAuthToken(authToken: String?) = edit(preferences) { putString("authToken", authToken) }

    @JvmStatic
    fun getJson(): String? = preferences.getString("json", "")
    @JvmStatic
    fun setJson(json: String?) = edit(preferences) { putString("json", json) }

    @JvmStatic
    fun getUserId(): String? = preferences.getString("userId", null)
    @JvmStatic
    fun setUserId(userId: String?) = edit(preferences) { putString("userId", userId) }

    @JvmStatic
    fun getUserRequestId(): String? = preferences.getString("userRequestId", null)
    @JvmStatic
    fun setUserRequestId(userRequestId: String?) = edit(preferences) { putString("userRequestId", userRequestId) }

    @JvmStatic
    fun getAppNameHeader(): String? = preferences.getString("app_name_header", null)
    @JvmStatic
    fun setAppNameHeader(appNameHeader: String?) = edit(preferences) { putString("app_name_header", appNameHeader) }

    @JvmStatic
    fun getBaseEndpoint(): String? = preferences.getString("base_endpoint", null)
    @JvmStatic
    fun setBaseEndpoint(baseEndpoint: String?) = edit(preferences) { putString("base_endpoint", baseEndpoint) }

    @JvmStatic
    fun getMoveInReportJson(): String? = preferences.getString("moveInReportJson", null)
    @JvmStatic
    fun setMoveInReportJson(moveInReportJson: String?) =
        edit(preferences) { putString("moveInReportJson", moveInReportJson) }

    /**
     * The key is the page name plus a suffix, so "settings" maps to "settingsPageVisited". It
     * reads false until the page is marked.
     */
    fun isPageVisited(page: String): Boolean = preferences.getBoolean(page + "PageVisited", false)
    fun markPageVisited(page: String): Unit = edit(preferences) {
        putBoolean(page + "PageVisited", true)
    }
}
