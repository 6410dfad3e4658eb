/*
 * Posts an authorized visitor to the same visitors endpoint as deliveries, marking it with
 * authorized_entrant. It also sends the current user's ID, the visitor's name and company, entry
 * dates, expiry and, when accepted, a terms flag.
 */
package com.garberen.android.api.visitor;

import com.garberen.android.Application;
import com.garberen.android.api.ApiRequest;
import com.garberen.android.model.AuthorizedEntrant;

import org.json.JSONException;

public class CreateVisitorRequest extends ApiRequest {
    private final AuthorizedEntrant visitor;

    public CreateVisitorRequest(AuthorizedEntrant visitor, Callback callback) {
        super("visitors.json", HttpMethod.POST, callback);
        this.visitor = visitor;
        buildBody();
    }

    private void buildBody() {
        try {
            body.put("user_id", Application.getInstance().getCurrentUser().getId());
            // Always true here; this key separates these entries from CreateDeliveryRequest's,
            // which post to the same path with a delivery field instead.
            body.put("authorized_entrant", true);
            body.put("name", visitor.getName());
            body.put("company", visitor.getCompany());
            body.put("entry_dates", visitor.getEntryDates());
            body.put("expires_at", visitor.getExpiresAt());
            // The key is present, with value "1", only when terms are accepted; otherwise it is
            // left out rather than sent as false.
            if (visitor.isTermsAccepted()) body.put("terms_and_conditions", "1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
