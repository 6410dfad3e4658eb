/*
 * Builds the POST body that creates a maintenance request. The request's summary, resident flag,
 * schedule text and pick-list IDs are nested under a maintenance_request object, and an optional
 * photo sits beside that object at the top level of the inherited body.
 */
package com.garberen.android.api.maintenance;

import com.garberen.android.api.ApiRequest;
import com.garberen.android.model.MaintenanceRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateMaintenanceRequest extends ApiRequest {

    private final MaintenanceRequest maintenance;

    public CreateMaintenanceRequest(MaintenanceRequest request, Callback callback) {
        super("maintenance_requests.json", HttpMethod.POST, 0L, callback);
        this.maintenance = request;
        // Called only after the field is assigned, because buildBody reads it.
        buildBody();
    }

    private void buildBody() {
        try {

            JSONObject maintenanceReq = new JSONObject();
            maintenanceReq.put("summary", this.maintenance.getSummary());
            maintenanceReq.put("resident_required", this.maintenance.getResidentRequired());
            maintenanceReq.put("schedule_info", this.maintenance.getScheduleInfo());

            // IDs are copied in iteration order, so a list of "3" then "7" becomes ["3","7"], and
            // an empty list still sends an empty array.
            JSONArray pickList = new JSONArray();
            for (String id : this.maintenance.getPickListItemIds()) {
                pickList.put(id);
            }

            maintenanceReq.put("pick_list_item_ids", pickList);
            body.put("maintenance_request", maintenanceReq);

            // The photo key is written only when hasPhoto is true; otherwise the body holds
            // maintenance_request alone.
            if (this.maintenance.hasPhoto()) {
                body.put("photo", this.maintenance.getPhoto());
            }

        } catch (JSONException e) {
            // A JSON failure becomes an unchecked exception, so the constructor fails instead of
            // returning a request with a partial body.
            throw new RuntimeException("Bad json parameters");
        }
    }

}
