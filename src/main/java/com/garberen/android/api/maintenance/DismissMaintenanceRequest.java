/*
 * Posts the ID of an existing maintenance request to the dismiss endpoint. The constructor stores
 * the request and then writes its ID as the only key of the inherited body.
 */
package com.garberen.android.api.maintenance;

import com.garberen.android.api.ApiRequest;
import com.garberen.android.model.MaintenanceRequest;

import org.json.JSONException;

public class DismissMaintenanceRequest extends ApiRequest {

    private final MaintenanceRequest maintenance;

    public DismissMaintenanceRequest(MaintenanceRequest maintenance, Callback callback) {
        super("maintenance_requests/dismiss.json", HttpMethod.POST, 0L, callback);
        this.maintenance = maintenance;
        // Must follow the assignment above, since buildBody reads maintenance.
        buildBody();
    }

    private void buildBody() {
        try {
            body.put("id", maintenance.getId());
        } catch (JSONException e) {
            throw new RuntimeException("Bad json parameters");
        }
    }
}
