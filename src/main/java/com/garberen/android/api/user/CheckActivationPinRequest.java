/*
 * Posts a user ID, a user request ID and an activation PIN to the activation check endpoint,
 * building the body directly in the constructor.
 */
package com.garberen.android.api.user;

import com.garberen.android.api.ApiRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckActivationPinRequest extends ApiRequest {

    public CheckActivationPinRequest(String userId, String userRequestId, String activationPin, Callback callback) {
        super("user_lookup/check_activation_pin.json", HttpMethod.POST, 0L, callback);
        try {
            JSONObject activationRequest = new JSONObject();
            activationRequest.put("user_id", userId);
            activationRequest.put("user_request_id", userRequestId);
            activationRequest.put("activation_pin", activationPin);
            // Replaces the inherited body with this new object instead of adding to it, so these
            // three keys make up the whole body.
            this.body = activationRequest;
        } catch (JSONException e) {
            throw new RuntimeException("Bad json parameters");
        }
    }
}
