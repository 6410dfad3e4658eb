/*
 * Gson-mapped value and due_as_of strings, both nullable and null by default.
 */
package com.garberen.android.model

import com.google.gson.annotations.SerializedName

data class RentCardData(@SerializedName("value") var value: String? = null,
                        @SerializedName("due_as_of") var dueAsOf: String? = null)
