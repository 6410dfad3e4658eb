/*
 * Fetches one message thread with a GET whose path embeds the ID, for example "42" gives
 * message_threads/42.json; no body is built.
 */
package com.garberen.android.api.message;

import com.garberen.android.api.ApiRequest;

public class GetMessageThreadRequest extends ApiRequest {

    public GetMessageThreadRequest(String messageThreadId, Callback callback) {
        super("message_threads/" + messageThreadId + ".json", HttpMethod.GET, callback);
    }
}
