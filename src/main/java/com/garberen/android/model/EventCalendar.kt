/*
 * Groups a calendar's events with its weeks and marks one event as featured by id.
 */
package com.garberen.android.model

import com.google.gson.annotations.SerializedName

data class EventCalendar(
    @SerializedName("id") val id: String?,

    @SerializedName("weekly_view") val weeklyView: Boolean,

    @SerializedName("weeks") val weeks: List<Week>,

    @SerializedName("featured_event_id") val featuredEventId: String?,

    @SerializedName("events") val events: List<Event>
) {
  /**
   * Returns the first event whose id matches, or null when none does, including when
   * featuredEventId is null.
   */
  fun getFeaturedEvent(): Event? = events.firstOrNull { it.id == featuredEventId }
}
