/*
 * Gson serializes this as a JSON object with a message_ids array.
 */
package com.garberen.android.api.message

import com.google.gson.annotations.SerializedName

data class MessageIdsParams(
        @SerializedName("message_ids") val messageIds: List<String>)
