/*
 * Holds one building tile as Gson fills it from the JSON keys named in its annotations, exposes
 * its id and type through Messagable, and builds a BuildingTile model through toBuildingTile. Gson
 * writes the backing fields directly, so private setters still let JSON fill them while other code
 * can only read them. equals, hashCode and toString are written by hand over every stored field.
 */
package com.garberen.android.messagable

import com.google.gson.annotations.SerializedName
import com.garberen.android.model.BuildingTile
import com.garberen.android.model.TileItem

class BuildingTileMessagable : Messagable {
    @SerializedName("id") private var id: String? = null
    /**
     * Taken from the JSON "id" key, so it stays null when that key is absent.
     */
    override val messagableId: String?
        get() = id

    @SerializedName("messagable_type")
    override var messagableType: String? = null
        private set

    @SerializedName("title")
    var title: String? = null
        private set

    @SerializedName("subtitle")
    var subtitle: String? = null
        private set

    @SerializedName("tile_type")
    private var tileType: String? = null

    @SerializedName("content")
    private var content: String? = null

    @SerializedName("position")
    private var position: String? = null

    @SerializedName("open_in_external_browser")
    private var openInExternalBrowser = false

    @SerializedName("image_url")
    var imageUrl: String? = null
        private set

    @SerializedName("tile_items")
    private var tileItems: List<TileItem>? = null

    /**
     * Every field except the boolean goes through !!, so any missing key throws
     * NullPointerException here. For example, a tile without "image_url" fails at imageUrl.
     * messagableType is not passed on.
     */
    fun toBuildingTile(): BuildingTile =
        BuildingTile(
            messagableId!!,
            title!!,
            subtitle!!,
            tileType!!,
            content!!,
            position!!,
            openInExternalBrowser,
            imageUrl!!,
            tileItems!!,
        )

    /**
     * Compares all ten fields, including messagableType, which toBuildingTile drops.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BuildingTileMessagable) return false

        return messagableId == other.messagableId &&
            messagableType == other.messagableType &&
            title == other.title &&
            subtitle == other.subtitle &&
            tileType == other.tileType &&
            content == other.content &&
            position == other.position &&
            openInExternalBrowser == other.openInExternalBrowser &&
            imageUrl == other.imageUrl &&
            tileItems == other.tileItems
    }

    /**
     * Uses the same fields in the same order as equals; a null adds 0. With every field null and
     * only the flag true, the result is 1 at the flag, then 31, then 961.
     */
    override fun hashCode(): Int {
        var result = messagableId?.hashCode() ?: 0
        result = 31 * result + (messagableType?.hashCode() ?: 0)
        result = 31 * result + (title?.hashCode() ?: 0)
        result = 31 * result + (subtitle?.hashCode() ?: 0)
        result = 31 * result + (tileType?.hashCode() ?: 0)
        result = 31 * result + (content?.hashCode() ?: 0)
        result = 31 * result + (position?.hashCode() ?: 0)
        result = 31 * result + (if (openInExternalBrowser) 1 else 0)
        result = 31 * result + (imageUrl?.hashCode() ?: 0)
        result = 31 * result + (tileItems?.hashCode() ?: 0)
        return result
    }

    /**
     * Prints the id under the name messagableId.
     */
    override fun toString(): String =
        "BuildingTileMessagable(messagableId=$messagableId, messagableType=$messagableType, title=$title, subtitle=$subtitle, tileType=$tileType, content=$content, position=$position, openInExternalBrowser=$openInExternalBrowser, imageUrl=$imageUrl, tileItems=$tileItems)"
}
