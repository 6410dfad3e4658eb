package com.garberen.android.api.pets

import android.graphics.Bitmap
import android.util.Base64
import com.garberen.android.api.SuccessResponse
import com.garberen.android.model.PetRegistration
import retrofit2.Call
import java.io.ByteArrayOutputStream

/**
 * Adds a pet: the registration goes out with the resident's signature as a base64 PNG.
 */
object PetRepository {
    fun addPet(petsApi: PetsApi, registration: PetRegistration, signature: Bitmap): Call<SuccessResponse> {
        val stream = ByteArrayOutputStream()
        signature.compress(Bitmap.CompressFormat.PNG, 100, stream)
        val signatureBase64 = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT)
        return petsApi.addPet(PetRegistrationRequest(registration.copy(signatureBase64 = signatureBase64)))
    }
}
