/*
 * Posts a user ID and a user request ID to ask for the activation PIN to be sent again, writing
 * both directly into the inherited body.
 */
package com.garberen.android.api.user;

import com.garberen.android.api.ApiRequest;

import org.json.JSONException;

public class ResendActivationPinRequest extends ApiRequest {

    public ResendActivationPinRequest(String userId, String userRequestId, Callback callback) {
        super("user_lookup/resend_activation_pin.json", HttpMethod.POST, callback);
        try {
            body.put("user_id", userId);
            body.put("user_request_id", userRequestId);
        } catch (JSONException e) {
            throw new RuntimeException("Bad json parameters");
        }
    }
}
