/*
 * Gson reads name and iconName from the "category" and "icon" keys, and allCategory is one fixed
 * entry built on first access.
 */
package com.garberen.android.model

import com.google.gson.annotations.SerializedName

data class Category(
    @SerializedName("category") val name: String,
    @SerializedName("icon") val iconName: String
) {
    companion object {
        val allCategory: Category by lazy { Category("All", "icon-market") }
    }
}
