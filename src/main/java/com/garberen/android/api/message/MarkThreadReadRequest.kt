/*
 * Marks one message thread as read by posting its message id. The companion helper sends it with a
 * callback that runs the success lambda only.
 */
package com.garberen.android.api.message

import com.garberen.android.api.ApiRequest
import org.json.JSONObject

class MarkThreadReadRequest(messageId: String, handler: ApiRequest.Callback) :
        ApiRequest("message_threads/mark_read.json", ApiRequest.HttpMethod.POST, handler) {

    init {
        body.put("message_id", messageId)
        cacheKeys = arrayOf("message_threads.json")
    }

    companion object {
        /**
         * Callers supply no failure handler, so the result is visible only when the request
         * succeeds.
         */
        fun markRead(messageId: String, success: () -> Unit) {
            MarkThreadReadRequest(messageId, MarkReadCallback(success)).send()
        }

        private class MarkReadCallback (private val success: () -> Unit): ApiRequest.Callback {
            override fun onSuccess(jsonResult: JSONObject) {
                success()
            }

            /**
             * Left empty, so a failed request produces no callback to the caller at all.
             */
            override fun onFailure(statusCode: Int?, errorMessage: String?, request: ApiRequest?, response: JSONObject?) {
            }
        }
    }
}
