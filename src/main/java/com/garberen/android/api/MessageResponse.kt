/*
 * Models the success flag and optional message of a reply, and can decode a raw ResponseBody using
 * the client's Gson setup.
 */
package com.garberen.android.api

import com.google.gson.annotations.SerializedName
import okhttp3.ResponseBody
import retrofit2.Converter

data class MessageResponse(
        @SerializedName("success") val success: Boolean,
        @SerializedName("message") val message: String?) {

    companion object {
        /**
         * Asks the shared Retrofit for its converter, which builds the client first if none exists
         * yet.
         */
        fun converter(): Converter<ResponseBody, MessageResponse> {
            return ApiClient.getRetrofit().responseBodyConverter(MessageResponse::class.java, emptyArray())
        }
    }
}
