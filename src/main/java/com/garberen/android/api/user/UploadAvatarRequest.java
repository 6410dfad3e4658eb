/*
 * Posts an avatar value as the single key of the inherited body; the constructor stores it before
 * building the body.
 */
package com.garberen.android.api.user;

import com.garberen.android.api.ApiRequest;

import org.json.JSONException;

public class UploadAvatarRequest extends ApiRequest {

    private final String avatar;

    public UploadAvatarRequest(String avatar, Callback callback) {
        super("users/upload_avatar.json", HttpMethod.POST, 0L, callback);
        this.avatar = avatar;
        buildBody();
    }

    private void buildBody() {
        try {
            // The string is sent unchanged, so any encoding it needs must be applied by the
            // caller.
            body.put("avatar", avatar);
        } catch (JSONException e) {
            throw new RuntimeException("Bad json parameters");
        }
    }
}
