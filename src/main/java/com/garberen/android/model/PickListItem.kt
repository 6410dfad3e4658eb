/*
 * A pick-list entry that can nest further items; hasChildren treats a missing list and an empty
 * one alike.
 */
package com.garberen.android.model

import com.google.gson.annotations.SerializedName

data class PickListItem(
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String,
    @SerializedName("items") val items: List<PickListItem>?
) {
    fun hasChildren(): Boolean = !items.isNullOrEmpty()
}
