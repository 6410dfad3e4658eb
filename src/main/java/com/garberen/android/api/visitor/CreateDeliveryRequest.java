/*
 * Posts a delivery entry to the visitors endpoint, tagged with the current user's ID and the
 * delivery's name, delivery value and lobby-meeting flag.
 */
package com.garberen.android.api.visitor;

import com.garberen.android.Application;
import com.garberen.android.api.ApiRequest;
import com.garberen.android.model.Visitor;

import org.json.JSONException;

public class CreateDeliveryRequest extends ApiRequest {
    private final Visitor delivery;

    public CreateDeliveryRequest(Visitor delivery, Callback callback) {
        super("visitors.json", HttpMethod.POST, callback);
        this.delivery = delivery;
        buildBody();
    }

    private void buildBody() {
        try {
            // A current user must be set; if getCurrentUser returned null, the resulting
            // NullPointerException would not be handled by the JSONException catch.
            body.put("user_id", Application.getInstance().getCurrentUser().getId());
            body.put("name", delivery.getName());
            body.put("delivery", delivery.getDelivery());
            body.put("meet_in_lobby", delivery.getMeetInLobby());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
