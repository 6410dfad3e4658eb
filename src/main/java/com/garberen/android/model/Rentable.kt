/*
 * Gson model whose text fields default to null and whose remaining and total counts default to 0.
 * Because every parameter has a default, Kotlin also generates a no-argument constructor.
 */
package com.garberen.android.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Rentable(@SerializedName("id") var id: String? = null,
                    @SerializedName("name") var name: String? = null,
                    @SerializedName("remaining") var remaining: Int = 0,
                    @SerializedName("total") var total: Int = 0,
                    @SerializedName("description") var description: String? = null,
                    @SerializedName("instructions") var instructions: String? = null) : Serializable
