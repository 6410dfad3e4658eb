/*
 * Reply to the pet list request; pets is nullable, so callers must handle its absence.
 */
package com.garberen.android.api.pets

import com.google.gson.annotations.SerializedName
import com.garberen.android.model.Pet

data class PetsResponse(@SerializedName("success") val success: Boolean,
                        @SerializedName("pets") val pets: List<Pet>?)
