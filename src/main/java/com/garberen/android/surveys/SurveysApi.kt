/*
 * Declares Retrofit endpoints for loading a survey by id and posting a submission for it, with the
 * implementation built from ApiClient's Retrofit instance. Both return an unexecuted Call, so the
 * caller decides whether to execute or enqueue it.
 */
package com.garberen.android.surveys

import com.google.gson.annotations.SerializedName
import com.garberen.android.api.ApiClient
import com.garberen.android.api.SuccessResponse
import com.garberen.android.model.Survey
import com.garberen.android.model.SurveySubmission
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface SurveysApi {

    companion object {
        // Creates a new API instance on each access
        val PROVIDER: SurveysApi
            get() = ApiClient.getRetrofit().create(SurveysApi::class.java)
    }

    /**
     * success is private, so callers read only survey, which stays null when the response omits
     * it.
     */
    data class SurveyResponse(
            @SerializedName("success") private var success: Boolean,
            @SerializedName("survey") var survey: Survey?)

    // Network calls

    @GET("surveys/{id}")
    fun getSurvey(@Path("id") id: String): Call<SurveyResponse>

    @POST("surveys/{id}/submit")
    fun submitSurvey(@Path("id") id: String,
                     @Body submission: SurveySubmission): Call<SuccessResponse>
}
