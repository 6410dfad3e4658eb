/*
 * Gson model of a content tile. Its id and position are private, so they can't be read outside the
 * class, and it is Serializable so it can be passed whole.
 */
package com.garberen.android.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class TileItem(
    @SerializedName("id") private val id: String?,
    @SerializedName("title") val title: String?,
    @SerializedName("subtitle") val subtitle: String?,
    @SerializedName("item_type") val itemType: String?,
    @SerializedName("content") val content: String?,
    @SerializedName("position") private val position: String?,
    @SerializedName("attachment_url") val attachmentUrl: String?
) : Serializable {

    companion object
}
