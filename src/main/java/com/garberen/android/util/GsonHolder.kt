/*
 * Holds one shared Gson, built on first use, that maps camelCase field names to lower-case JSON
 * names joined by underscores.
 */
package com.garberen.android.util

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder

object GsonHolder {

    // Lazily created, thread-safe Gson instance
    private val gson by lazy {
        GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create()
    }

    @JvmStatic
    fun get(): Gson {
        return gson
    }
}
