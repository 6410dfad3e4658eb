/*
 * Pairs a lease term option id with its display text, both nullable.
 */
package com.garberen.android.model

import com.google.gson.annotations.SerializedName

data class LeaseTermOption(
    @SerializedName("id") val id: String?,

    @SerializedName("display") val display: String?
)
