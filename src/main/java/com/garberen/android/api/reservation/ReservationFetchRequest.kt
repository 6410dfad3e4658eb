/*
 * Fetches the reservations for one reservable space through ApiRequest and turns the JSON reply
 * into Reservation objects. Only onSuccess is overridden, so failure handling is left to
 * RetrySnackbarCallback, bound to the given view. For that reason fetchReservations takes only a
 * success lambda.
 */
package com.garberen.android.api.reservation

import android.view.View
import com.garberen.android.api.ApiRequest
import com.garberen.android.api.RetrySnackbarCallback
import com.garberen.android.model.ReservableSpace
import com.garberen.android.model.Reservation
import org.json.JSONObject

class ReservationFetchRequest(reservableSpace: ReservableSpace, handler: Callback):
    ApiRequest("reservations.json", HttpMethod.GET, 0L, handler) {

    init {
        body.put("reservable_space_id", reservableSpace.id)
    }

    companion object {
        fun fetchReservations(reservableSpace: ReservableSpace,
                              retrySnackbarTarget: View,
                              success: (reservations: List<Reservation>) -> Unit) {
            val call = ReservationFetchRequest(reservableSpace, object : RetrySnackbarCallback(retrySnackbarTarget) {
                override fun onSuccess(jsonResult: JSONObject) {
                    // getJSONArray throws if the reply has no reservations array, so success is
                    // not called in that case; an empty array yields an empty list.
                    val reservationsJson = jsonResult.getJSONArray("reservations")
                    var reservations = mutableListOf<Reservation>()
                    for (i in 0 until reservationsJson.length()) {
                        reservations.add(Reservation(reservationsJson.getJSONObject(i)))
                    }
                    success(reservations)
                }
            })
            // skipCache is chained before send so that it applies to this request.
            call.skipCache().send()
        }
    }
}
