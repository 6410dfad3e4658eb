/*
 * Posts an update to the current user that carries only the notification preference, nested under
 * a user object.
 */
package com.garberen.android.api.user;

import com.garberen.android.api.ApiRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateCurrentUserRequest extends ApiRequest {

    private final String notificationPreference;

    public UpdateCurrentUserRequest(String notificationPreference, Callback callback) {
        super("users/update_current_user.json", HttpMethod.POST, callback);
        this.notificationPreference = notificationPreference;
        buildBody();
    }

    private void buildBody() {
        try {
            // Nested under user rather than at the top level, so the body has the shape
            // {"user":{"notification_preference":...}}.
            JSONObject bodyData = new JSONObject();
            bodyData.put("notification_preference", notificationPreference);
            body.put("user", bodyData);
        } catch (JSONException e) {
            throw new RuntimeException("Bad json parameters");
        }
    }
}
