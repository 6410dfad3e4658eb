/*
 * Holds one deal as Gson reads it from JSON keys such as "redemption_type", and as a Parcelable it
 * can be passed between Android components.
 */
package com.garberen.android.model

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/**
 * The Parcel code is generated from the constructor properties, and redemptionUrl is the only one
 * allowed to be null.
 */
@Parcelize
data class Deal(
        @SerializedName("id") val id: String,
        @SerializedName("company") val company: String,
        @SerializedName("category") val category: String,
        @SerializedName("subtitle") val subtitle: String,
        @SerializedName("details") val details: String,
        @SerializedName("redemption_type") val redemptionType: String,
        @SerializedName("redemption_url") val redemptionUrl: String?,
        @SerializedName("cover_image_url") val coverImageUrl: String,
        @SerializedName("featured") val featured: Boolean
): Parcelable {
    companion object
}
