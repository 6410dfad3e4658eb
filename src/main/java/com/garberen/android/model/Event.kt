/*
 * Holds one event parsed from JSON, with each SerializedName mapping a snake_case key to a
 * property. The nullable properties are the ones callers must null-check before use.
 */
package com.garberen.android.model

import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * Timing arrives twice: as the startsAt and endsAt dates and as ready-made display strings, and
 * nothing here keeps the two in step.
 */
data class Event(
    @SerializedName("id") val id: String,

    @SerializedName("name") val name: String,

    @SerializedName("location") val location: String,

    @SerializedName("time_display") val timeDisplay: String,

    @SerializedName("featured_display") val featuredDisplay: String?,

    @SerializedName("image_url") val imageUrl: String,

    @SerializedName("reserved") val reserved: Boolean,

    @SerializedName("description") val description: String,

    @SerializedName("contact_description") val contactDescription: String?,

    @SerializedName("rsvp_required") val rsvpRequired: Boolean,

    @SerializedName("starts_at") val startsAt: Date,

    @SerializedName("ends_at") val endsAt: Date,

    @SerializedName("max_guests") val maxGuests: Int?,

    @SerializedName("guest_options") val guestOptions: List<GuestOption>?,

    @SerializedName("spots_left") val spotsLeft: String?,

    @SerializedName("instructor") val instructor: String?,

    // Date and time display on event details
    @SerializedName("detail_time_display_date") val detailTimeDisplayDate: String,

    @SerializedName("detail_time_display_time") val detailTimeDisplayTime: String,

    @SerializedName("mindbody_client_only") val mindbodyClientOnly: Boolean,

    @SerializedName("payment_required") val paymentRequired: Boolean,

    @SerializedName("purchase_options") val purchaseOptions: List<PurchaseOption>,

    @SerializedName("payment_method") val paymentMethod: String?,

    @SerializedName("cannot_purchase_url") val cannotPurchaseUrl: String?
) {
  /**
   * True only when mindbodyClientOnly is set and either cannotPurchaseUrl is non-empty or payment
   * is required. For example, a flag of true with an empty URL and no payment required gives
   * false, a flag of true with any non-empty URL gives true, and a flag of false always gives
   * false.
   */
  val canPurchase: Boolean
    get() = mindbodyClientOnly && (!cannotPurchaseUrl.isNullOrEmpty() || paymentRequired)
}
