/*
 * Gson model of a week with its display text and the ids of its events.
 */
package com.garberen.android.model

import com.google.gson.annotations.SerializedName

data class Week(
    @SerializedName("id") val id: String?,
    @SerializedName("display") val display: String?,
    @SerializedName("event_ids") val eventIds: List<String>?
)
