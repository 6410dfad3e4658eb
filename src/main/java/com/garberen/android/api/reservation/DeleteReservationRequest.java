/*
 * Deletes one reservation with a DELETE whose path embeds the ID, for example "9" gives
 * reservations/9.json.
 */
package com.garberen.android.api.reservation;

import com.garberen.android.api.ApiRequest;

public class DeleteReservationRequest extends ApiRequest {
    public DeleteReservationRequest(String reservationId, Callback callback) {
        super("reservations/" + reservationId + ".json", HttpMethod.DELETE, callback);
    }
}
