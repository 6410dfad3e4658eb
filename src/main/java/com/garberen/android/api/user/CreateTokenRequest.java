/*
 * Posts an email and password to the token endpoint. The constructor stores both credentials and
 * then writes them as the only two keys of the inherited body.
 */
package com.garberen.android.api.user;

import com.garberen.android.api.ApiRequest;

import org.json.JSONException;

public class CreateTokenRequest extends ApiRequest {

    private final String email;
    private final String password;

    public CreateTokenRequest(String email, String password, Callback callback) {
        super("tokens.json", HttpMethod.POST, 0L, callback);
        this.email = email;
        this.password = password;
        buildBody();
    }

    private void buildBody() {
        try {
            // Both values are sent as given; a null one is dropped from the body under org.json's
            // put rules.
            body.put("email", email);
            body.put("password", password);
        } catch (JSONException e) {
            throw new RuntimeException("Bad json parameters");
        }
    }
}
