/*
 * Archives a message thread by posting its main message id. A companion helper turns plain success
 * and failure lambdas into an ApiRequest.Callback and sends the request straight away.
 */
package com.garberen.android.api.message

import com.garberen.android.api.ApiRequest
import com.garberen.android.model.MessageThread
import org.json.JSONObject

class ArchiveThreadRequest(messageThread: MessageThread, handler: ApiRequest.Callback) :
        ApiRequest("message_threads/archive.json", ApiRequest.HttpMethod.POST, 0L, handler) {

    init {
        body.put("message_id", messageThread.mainMessageId)
        // Names message_threads.json, the same path that MessageThreadsRequest fetches.
        cacheKeys = arrayOf("message_threads.json")
    }

    companion object {
        /**
         * Builds and sends in one step; the caller gets no handle on the request itself.
         */
        fun archive(messageThread: MessageThread, success: () -> Unit, failure: (Int?, String?, ApiRequest?, JSONObject?) -> Unit) {
            ArchiveThreadRequest(messageThread, ArchiveCallback(success, failure)).send()

        }

        /**
         * Adapts the lambdas to the callback interface, ignoring the success JSON and passing
         * every failure argument through unchanged.
         */
        private class ArchiveCallback(private val success: () -> Unit,
                                      private val failure: (Int?, String?, ApiRequest?, JSONObject?) -> Unit) :
                ApiRequest.Callback {
            override fun onSuccess(jsonResult: JSONObject) {
                success()
            }

            override fun onFailure(statusCode: Int?, errorMessage: String?, request: ApiRequest?, response: JSONObject?) {
                failure(statusCode, errorMessage, request, response)
            }
        }
    }
}
