/*
 * Wraps a PetRegistration under the JSON key pet for the add-pet POST body.
 */
package com.garberen.android.api.pets

import com.google.gson.annotations.SerializedName
import com.garberen.android.model.PetRegistration

data class PetRegistrationRequest(@SerializedName("pet") val petRegistration: PetRegistration)
