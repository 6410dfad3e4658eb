/*
 * Posts a user lookup that sends the user's name, email, unit number, building ID and phone, all
 * nested under a user object in the inherited body.
 */
package com.garberen.android.api.user;

import com.garberen.android.api.ApiRequest;
import com.garberen.android.model.UserDetails;

import org.json.JSONException;
import org.json.JSONObject;

public class LookupUserRequest extends ApiRequest {

    public LookupUserRequest(UserDetails user, Callback callback) {
        super("user_lookup/lookup.json", HttpMethod.POST, 0L, callback);
        try {
            // The nested object is attached only after all six fields are put, so a JSON failure
            // part-way through leaves body without a user key.
            JSONObject userDetails = new JSONObject();
            userDetails.put("first_name", user.getFirstName());
            userDetails.put("last_name", user.getLastName());
            userDetails.put("email", user.getEmail());
            userDetails.put("unit_number", user.getUnitNumber());
            userDetails.put("building_id", user.getBuildingId());
            userDetails.put("phone", user.getPhone());
            body.put("user", userDetails);
        } catch (JSONException e) {
            throw new RuntimeException("Bad json parameters");
        }
    }

}
