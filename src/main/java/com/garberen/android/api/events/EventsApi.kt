/*
 * Declares the event endpoints: fetch a calendar by id, create an RSVP and delete one. Calls go
 * through the shared Retrofit, and the nested response type pairs a success flag with the
 * calendar.
 */
package com.garberen.android.api.events

import com.google.gson.annotations.SerializedName
import com.garberen.android.api.ApiClient
import com.garberen.android.api.SuccessResponse
import com.garberen.android.model.EventCalendar
import retrofit2.Call
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface EventsApi {

    @GET("event_calendars/{id}")
    fun getEventCalendar(@Path("id") id: String): Call<EventCalendarResponse>

    /**
     * The two option ids are sent as form fields, and Retrofit leaves out any field whose value is
     * null.
     */
    @POST("events/{id}/create_rsvp")
    @FormUrlEncoded
    fun createRsvp(@Path("id") id: String,
                   @Field("guest_option_id") guestOptionId: String?,
                   @Field("purchase_option_id") purchaseOptionId: String?): Call<SuccessResponse>

    /**
     * Sends only the event id in the path, with no request body.
     */
    @DELETE("events/{id}/destroy_rsvp")
    fun destroyRsvp(@Path("id") id: String): Call<SuccessResponse>

    data class EventCalendarResponse(
            @SerializedName("success") val success: Boolean,
            @SerializedName("event_calendar") val eventCalendar: EventCalendar?
    )


    companion object {
        fun getApi(): EventsApi {
            return ApiClient.getRetrofit().create(EventsApi::class.java)
        }
    }
}
