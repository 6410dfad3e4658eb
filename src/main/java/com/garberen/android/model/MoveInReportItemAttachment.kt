package com.garberen.android.model

import com.google.gson.annotations.SerializedName

/**
 * One attachment of an item.
 */
data class MoveInReportItemAttachment(
    @SerializedName("id")
    val id: String,
    @SerializedName("url")
    val url: String
)
