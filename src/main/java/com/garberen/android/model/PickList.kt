package com.garberen.android.model

import com.google.gson.annotations.SerializedName

/**
 * A maintenance category list of the building; a child list is shown once an item of its parent
 * list is picked. Top-level lists have an empty parentId.
 */
data class PickList(
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String,
    @SerializedName("parent_id") val parentId: String,
    @SerializedName("child_ids") val childIds: List<String>,
    @SerializedName("items") val items: List<PickListItem>
)
