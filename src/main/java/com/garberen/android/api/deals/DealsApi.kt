/*
 * Declares the deals listing endpoint, resolved under the shared client's base URL.
 */
package com.garberen.android.api.deals

import com.garberen.android.api.ApiClient
import retrofit2.Call
import retrofit2.http.GET

interface DealsApi {

    @GET("deals")
    fun getDeals(): Call<DealsResponse>


    companion object {
        // Each call creates a fresh proxy from the shared Retrofit instance.
        fun getApi(): DealsApi {
            return ApiClient.getRetrofit().create(DealsApi::class.java)
        }
    }
}
