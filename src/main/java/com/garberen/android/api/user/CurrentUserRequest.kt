/*
 * Fetches the current user as JSON with a GET to users/current.json. The companion's request wraps
 * the two lambdas in an ApiRequest.Callback, builds the request with it and sends it immediately,
 * so callers supply only functions.
 */
package com.garberen.android.api.user

import com.garberen.android.api.ApiRequest
import org.json.JSONObject

class CurrentUserRequest(handler: ApiRequest.Callback)
    : ApiRequest("users/current.json", ApiRequest.HttpMethod.GET, 0, handler) {

    companion object {

        fun request(success: (JSONObject) -> Unit, failure: (code: Int?, message: String?, failedRequest: ApiRequest, response: JSONObject?) -> Unit) {

            // Each callback method forwards its arguments unchanged to the matching lambda.
            val handler = object : ApiRequest.Callback {
                override fun onSuccess(jsonResult: JSONObject) {
                    success(jsonResult)
                }

                override fun onFailure(code: Int?, message: String?, failedRequest: ApiRequest, response: JSONObject?) {
                    failure(code, message, failedRequest, response)
                }
            }

            val request = CurrentUserRequest(handler)
            request.send()
        }
    }
}
