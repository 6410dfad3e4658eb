/*
 * Posts a guest ID to the visitor archive endpoint as the single key of the body.
 */
package com.garberen.android.api.visitor;

import com.garberen.android.api.ApiRequest;
import com.garberen.android.util.CrashReporter;

import org.json.JSONException;

public class ArchiveVisitorsRequest extends ApiRequest {

    public ArchiveVisitorsRequest(final String guestId, Callback callback) {
        super("visitors/archive.json", HttpMethod.POST, callback);

        try {
            body.put("guest_id", guestId);
        } catch (JSONException e) {
            CrashReporter.logException(e);
            e.printStackTrace();
        }
    }
}
