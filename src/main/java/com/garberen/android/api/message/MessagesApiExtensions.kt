/*
 * Lets callers pass a plain list of ids, which is wrapped in MessageIdsParams before the interface
 * call.
 */
package com.garberen.android.api.message

import com.garberen.android.api.SuccessResponse
import retrofit2.Call

fun MessagesApi.markAllRead(messageIds: List<String>): Call<SuccessResponse> {
    return markAllRead(MessageIdsParams(messageIds))
}

fun MessagesApi.archiveAll(messageIds: List<String>): Call<SuccessResponse> {
    return archiveAll(MessageIdsParams(messageIds))
}
