/*
 * Gson model for a survey card holding name, expiry text and survey id, all nullable.
 */
package com.garberen.android.model

import com.google.gson.annotations.SerializedName

data class SurveyCardData(
    @SerializedName("name") val name: String?,
    @SerializedName("expires_on") val expiresOn: String?,
    @SerializedName("survey_id") val surveyId: String?
)
