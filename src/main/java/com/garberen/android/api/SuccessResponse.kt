/*
 * Holds the lone success flag that many endpoints return.
 */
package com.garberen.android.api

import com.google.gson.annotations.SerializedName

data class SuccessResponse (@SerializedName("success") val success: Boolean)
