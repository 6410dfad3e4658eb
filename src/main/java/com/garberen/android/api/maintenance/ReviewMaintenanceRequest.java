/*
 * Posts a review of an existing maintenance request. The constructor stores the request, rating
 * and comment text, then writes all three into the inherited body as flat top-level keys.
 */
package com.garberen.android.api.maintenance;

import com.garberen.android.api.ApiRequest;
import com.garberen.android.model.MaintenanceRequest;

import org.json.JSONException;

public class ReviewMaintenanceRequest extends ApiRequest {

    private final MaintenanceRequest maintenance;
    private final int rating;
    private final String comments;

    public ReviewMaintenanceRequest(MaintenanceRequest maintenance, int rating, String comments, Callback callback) {
        super("maintenance_requests/review.json", HttpMethod.POST, 0L, callback);
        this.maintenance = maintenance;
        this.rating = rating;
        this.comments = comments;
        buildBody();
    }

    /**
     * The rating is sent exactly as given, with no range check here. Under org.json's put rules, a
     * null comments value leaves review_comments out of the body entirely.
     */
    private void buildBody() {
        try {
            body.put("id", maintenance.getId());
            body.put("review_rating", rating);
            body.put("review_comments", comments);
        } catch (JSONException e) {
            throw new RuntimeException("Bad json parameters");
        }
    }
}
