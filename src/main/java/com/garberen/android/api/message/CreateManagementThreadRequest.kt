/*
 * Posts a new thread to management with a subject and body, and names the message_threads.json
 * path in cacheKeys.
 */
package com.garberen.android.api.message

import com.garberen.android.api.ApiRequest

class CreateManagementThreadRequest(subject: String,
                                    body: String,
                                    handler: ApiRequest.Callback) :
        ApiRequest("message_threads/create_to_management.json",
                ApiRequest.HttpMethod.POST, handler) {

    init {
        // this. is needed because the constructor parameter named body hides the inherited body.
        this.body.put("subject", subject)
        this.body.put("body", body)
        cacheKeys = arrayOf("message_threads.json")
    }
}
