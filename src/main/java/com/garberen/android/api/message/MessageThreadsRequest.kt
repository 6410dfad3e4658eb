/*
 * Fetches the message thread list and turns the message_threads JSON array into MessageThread
 * objects. The companion helper sets force refresh from its argument, sends the request, and
 * passes either the parsed list or the failure details to the given lambdas.
 */
package com.garberen.android.api.message

import com.garberen.android.api.ApiRequest
import com.garberen.android.model.MessageThread
import org.json.JSONObject

class MessageThreadsRequest(handler: ApiRequest.Callback) :
        ApiRequest("message_threads.json", ApiRequest.HttpMethod.GET, handler) {

    init {
        // Sets shallow to the string true in the request body.
        body.put("shallow", "true")
    }

    companion object {
        fun fetch(forceRefresh: Boolean, success: (List<MessageThread>) -> Unit, failure: (Int?, String?, ApiRequest?, JSONObject?) -> Unit ) {
            MessageThreadsRequest(MessageThreadsCallback(success, failure)).setForceRefresh(forceRefresh).send()

        }
        private class MessageThreadsCallback(private val success: (List<MessageThread>) -> Unit,
                                             private val failure: (Int?, String?, ApiRequest?, JSONObject?) -> Unit) : ApiRequest.Callback {
            override fun onSuccess(jsonResult: JSONObject) {
                // getJSONArray throws JSONException when the key is missing.
                val jsonArray = jsonResult.getJSONArray("message_threads")
                // Indexes the array in order; a length of 3 maps indices 0, 1 and 2, and an empty
                // array yields an empty list.
                val messageThreads = 0.until(jsonArray.length()).map { MessageThread(jsonArray.getJSONObject(it)) }.toList()
                success(messageThreads)
            }

            override fun onFailure(statusCode: Int?, errorMessage: String?, request: ApiRequest?, response: JSONObject?) {
                failure(statusCode, errorMessage, request, response)
            }
        }
    }
}
