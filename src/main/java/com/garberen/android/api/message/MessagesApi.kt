/*
 * Declares the bulk calls that mark read or archive many threads. Each sends the ids as a Gson
 * JSON body through the shared Retrofit.
 */
package com.garberen.android.api.message

import com.garberen.android.api.ApiClient
import com.garberen.android.api.SuccessResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface MessagesApi {
    @POST("message_threads/mark_read_all")
    fun markAllRead(@Body messageIds: MessageIdsParams): Call<SuccessResponse>

    @POST("message_threads/archive_all")
    fun archiveAll(@Body messageIds: MessageIdsParams): Call<SuccessResponse>

    companion object {
        fun getApi(): MessagesApi {
            return ApiClient.getRetrofit().create(MessagesApi::class.java)
        }
    }
}
