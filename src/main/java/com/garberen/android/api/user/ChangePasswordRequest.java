/*
 * Posts a password change with the old password, the new password and its confirmation as flat
 * body keys. The constructor stores all three and then builds the body from them.
 */
package com.garberen.android.api.user;

import com.garberen.android.api.ApiRequest;

import org.json.JSONException;

public class ChangePasswordRequest extends ApiRequest {

    private final String oldPassword;
    private final String newPassword;
    private final String newPasswordConfirmation;

    public ChangePasswordRequest(String oldPassword, String newPassword, String newPasswordConfirmation, Callback callback) {
        // Uses the three-argument superclass constructor, unlike the requests here that also pass
        // 0L.
        super("users/change_password.json", HttpMethod.POST, callback);
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
        this.newPasswordConfirmation = newPasswordConfirmation;
        buildBody();
    }

    /**
     * The new password and its confirmation are sent as given and are not compared here; a
     * mismatch is not caught before sending.
     */
    private void buildBody() {
        try {
            body.put("old_password", oldPassword);
            body.put("new_password", newPassword);
            body.put("new_password_confirmation", newPasswordConfirmation);
        } catch (JSONException e) {
            throw new RuntimeException("Bad json parameters");
        }
    }
}
