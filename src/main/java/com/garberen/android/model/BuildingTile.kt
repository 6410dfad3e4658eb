package com.garberen.android.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Gson fills these fields by their serialized names. Because the class is Serializable, every
 * field type, including TileItem in tileItems, must also be Serializable or writing an instance
 * fails. The position field is private, so only this class can read it; openInExternalBrowser
 * is read where a tile is opened.
 */
data class BuildingTile(
    @SerializedName("id") val id: String,
    @SerializedName("title") val title: String,
    @SerializedName("subtitle") val subtitle: String,
    @SerializedName("tile_type") val tileType: String,
    @SerializedName("content") val content: String,
    @SerializedName("position") private val position: String,
    @SerializedName("open_in_external_browser") val openInExternalBrowser: Boolean,
    @SerializedName("image_url") val imageUrl: String,
    @SerializedName("tile_items") val tileItems: List<com.garberen.android.model.TileItem>
): Serializable {
    companion object
}
