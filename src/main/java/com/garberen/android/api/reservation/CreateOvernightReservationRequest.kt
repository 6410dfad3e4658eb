/*
 * Builds and sends the request that creates an overnight reservation through the ApiRequest base
 * class, with a POST to reservations.json. The init block fills the inherited body with a
 * reservation object. The companion helper adapts the Callback interface to two lambdas and sends
 * the request.
 */
package com.garberen.android.api.reservation

import com.garberen.android.api.ApiRequest
import com.garberen.android.model.PurchaseOption
import com.garberen.android.model.Reservation
import org.json.JSONObject

class CreateOvernightReservationRequest(reservation: Reservation, purchaseOption: PurchaseOption?, handler: Callback):
    ApiRequest("reservations.json", HttpMethod.POST, handler) {

    init {
        cacheKeys = arrayOf("reservations.json")

        val reservationObject = JSONObject()
        reservationObject.put("reservable_space_id", reservation.reservableSpaceId)
        // Start and end are sent as the string form of their time values, not as formatted dates.
        reservationObject.put("starts_at", reservation.startsAt.time.toString())
        reservationObject.put("ends_at", reservation.endsAt.time.toString())
        // With no purchase option the key is still sent, holding an empty string.
        reservationObject.put("purchase_option_id", purchaseOption?.id ?: "")

        body.put("reservation", reservationObject)
    }

    companion object {
        fun createOvernightReservation(reservation: Reservation, purchaseOption: PurchaseOption?,
                                       success: (jsonResult: JSONObject?) -> Unit,
                                       failure: (responseCode: Int?, message: String?, request: ApiRequest?, json: JSONObject?) -> Unit) {
            val call = CreateOvernightReservationRequest(reservation, purchaseOption, object : Callback {
                override fun onSuccess(jsonResult: JSONObject) {
                    success(jsonResult)
                }

                override fun onFailure(responseCode: Int?, message: String?, request: ApiRequest?, json: JSONObject?) {
                    failure(responseCode, message, request, json)
                }
            })
            // The request is sent as soon as it is built; the caller keeps no reference to it.
            call.send()
        }
    }
}
