/*
 * Describes a bookable space using Gson field names: its opening hours, reservation limits,
 * overnight stay rules, contact phone, photo and purchase settings. It is Serializable so it can
 * be passed whole. requiresPurchase folds three of its fields into one check.
 */
package com.garberen.android.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class ReservableSpace(
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String,
    @SerializedName("description") val description: String?,
    @SerializedName("start_hour") val startHour: Int,
    @SerializedName("end_hour") val endHour: Int,
    @SerializedName("max_reservation_time") val maxReservationTime: Double?,
    @SerializedName("disallow_resident_reservations") val disallowResidentReservations: Boolean,
    @SerializedName("phone") val phone: String?,

    @SerializedName("overnight_space") val overnightSpace: Boolean,
    @SerializedName("max_nights") val maxNights: Int,
    @SerializedName("checkin_hour") val checkinHour: String?,
    @SerializedName("checkout_hour") val checkoutHour: String?,
    @SerializedName("photo_url") val photoUrl: String?,

    @SerializedName("mindbody_client_only") val mindbodyClientOnly: Boolean,
    @SerializedName("payment_required") val paymentRequired: Boolean,
    @SerializedName("purchase_options") val purchaseOptions: List<PurchaseOption>?,
    @SerializedName("payment_method") val paymentMethod: String?,
    @SerializedName("cannot_purchase_url") val cannotPurchaseUrl: String?
) : Serializable {

    /**
     * True only for mindbodyClientOnly spaces that also have a non-empty cannotPurchaseUrl or have
     * paymentRequired set. For example, paymentRequired false with a non-empty cannotPurchaseUrl
     * still gives true.
     */
    fun requiresPurchase(): Boolean {
        return mindbodyClientOnly && (!cannotPurchaseUrl.isNullOrEmpty() || paymentRequired)
    }
}
