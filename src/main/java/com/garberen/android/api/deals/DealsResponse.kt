/*
 * Holds the deals, categories and featured deals lists; each is nullable because Gson leaves a key
 * null when the payload omits it.
 */
package com.garberen.android.api.deals

import com.google.gson.annotations.SerializedName
import com.garberen.android.model.Category
import com.garberen.android.model.Deal

data class DealsResponse(
        @SerializedName("deals") val deals: List<Deal>?,
        @SerializedName("categories") val categories: List<Category>?,
        @SerializedName("featured_deals") val featuredDeals: List<Deal>?)
