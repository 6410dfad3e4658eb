/*
 * Declares the call that finalizes a lease renewal, taking the chosen term option as a query
 * parameter.
 */
package com.garberen.android.api.leaserenewal

import com.garberen.android.api.ApiClient
import com.garberen.android.api.SuccessResponse
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Query

interface LeaseRenewalApi {
    /**
     * The body is passed as a raw RequestBody, so the caller sets its content and media type.
     */
    @POST("lease_renewals/finalize")
    fun finalizeRenewal(@Query("lease_term_option_id") leaseTermOptionId: String, @Body body: RequestBody): Call<SuccessResponse>



    companion object {
        fun getApi(): LeaseRenewalApi {
            return ApiClient.getRetrofit().create(LeaseRenewalApi::class.java)
        }
    }
}
