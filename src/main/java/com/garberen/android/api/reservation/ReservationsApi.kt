/*
 * Declares Retrofit endpoints for listing reservable spaces and rentables, and for creating an
 * overnight reservation over a list of dates. The two list calls return Deferred for use from
 * coroutines, which needs a matching call adapter on the Retrofit instance. The create call
 * returns a plain Call with an unparsed body.
 */
package com.garberen.android.api.reservation

import com.google.gson.annotations.SerializedName
import com.garberen.android.api.ApiClient
import com.garberen.android.model.Rentable
import com.garberen.android.model.ReservableSpace
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import java.util.Date

interface ReservationsApi {
    data class ReservableSpacesResponse(@SerializedName("reservable_spaces") val reservableSpaces: List<ReservableSpace>?)

    data class RentablesResponse(@SerializedName("rentables") val rentables: List<Rentable>?)

    /**
     * How each Date is written into dates depends on the Gson setup behind the Retrofit instance.
     */
    data class OvernightReservation(@SerializedName("reservable_space_id") val reservableSpaceId: String,
                                    @SerializedName("dates") val dates: List<Date>,
                                    @SerializedName("purchase_option_id") val purchaseOptionId: String?)

    data class OvernightReservationRequest(@SerializedName("reservation") val overnightReservation: OvernightReservation)

    @GET("reservable_spaces")
    fun getReservableSpaces(): kotlinx.coroutines.Deferred<Response<ReservableSpacesResponse>>

    @GET("rentables")
    fun getRentables(): kotlinx.coroutines.Deferred<Response<RentablesResponse>>

    @POST("reservations/create_overnight")
    fun createOvernightReservation(@Body request: OvernightReservationRequest): Call<ResponseBody>

    companion object {
        fun getApi(): ReservationsApi = ApiClient.getRetrofit().create(ReservationsApi::class.java)
    }
}
