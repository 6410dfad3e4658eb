/*
 * Declares the Retrofit endpoints for listing pets and registering a new one; getApi builds a new
 * proxy on each call from ApiClient's Retrofit instance.
 */
package com.garberen.android.api.pets

import com.garberen.android.api.ApiClient
import com.garberen.android.api.SuccessResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface PetsApi {
    @GET("pets")
    fun getPets(): Call<PetsResponse>

    @POST("pets")
    fun addPet(@Body request: PetRegistrationRequest): Call<SuccessResponse>

    companion object {
        fun getApi(): PetsApi = ApiClient.getRetrofit().create(PetsApi::class.java)
    }
}
