/*
 * Posts a user lookup by phone number, with the phone nested under a user object in the inherited
 * body.
 */
package com.garberen.android.api.user;

import com.garberen.android.api.ApiRequest;
import com.garberen.android.model.UserDetails;

import org.json.JSONException;
import org.json.JSONObject;

public class LookupUserByPhoneRequest extends ApiRequest {

    public LookupUserByPhoneRequest(UserDetails user, Callback callback) {
        super("user_lookup/lookup_by_phone.json", HttpMethod.POST, 0L, callback);
        try {
            JSONObject userDetails = new JSONObject();
            // Only the phone is read from the UserDetails; its other fields are ignored by this
            // request.
            userDetails.put("phone", user.getPhone());
            body.put("user", userDetails);
        } catch (JSONException e) {
            throw new RuntimeException("Bad json parameters");
        }
    }
}
