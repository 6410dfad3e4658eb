package com.garberen.android.model

import com.google.gson.annotations.SerializedName

/**
 * One attachment of an item. Both fields may be null when the server omits them.
 */
data class MoveInReportItemAttachment(
    @SerializedName("id")
    val id: String?,
    @SerializedName("url")
    val url: String?
)
