/*
 * Holds one reservation of a space, with its start and end as Calendar values. A reservation is
 * built either locally from a ReservableSpace before it has an id, or from a JSON object whose
 * datetime strings Util parses. parseList turns a JSON array into reservations sorted by start.
 */
package com.garberen.android.model

import com.garberen.android.util.Util

import java.util.Calendar

import org.json.JSONArray
import org.json.JSONObject

class Reservation {
    val id: String?
    val userId: String
    val reservableSpaceId: String
    val reservableSpaceName: String
    val overnight: Boolean
    val startsAt: Calendar
    val endsAt: Calendar

    /**
     * Rounds to half hours: any non-zero minute adds 0.5, so 9:00 gives 9.0 while 9:15 and 9:45
     * both give 9.5.
     */
    val startHour: Double?
        get() = startsAt.get(Calendar.HOUR_OF_DAY) + if (startsAt.get(Calendar.MINUTE) == 0) 0.0 else 0.5
    val endHour: Double?
        get() = endsAt.get(Calendar.HOUR_OF_DAY) + if (endsAt.get(Calendar.MINUTE) == 0) 0.0 else 0.5

    /**
     * Builds a local reservation with no id; the space's id, name and overnight flag are copied
     * in.
     */
    constructor(reservableSpace: ReservableSpace, userId: String, startsAt: Calendar, endsAt: Calendar) {
        this.id = null
        this.userId = userId
        this.reservableSpaceId = reservableSpace.id
        this.reservableSpaceName = reservableSpace.name
        this.overnight = reservableSpace.overnightSpace
        this.startsAt = startsAt
        this.endsAt = endsAt
    }

    constructor(reservationJson: JSONObject) {
        this.id = reservationJson.getString("id")
        this.userId = reservationJson.getString("user_id")
        this.reservableSpaceId = reservationJson.getString("reservable_space_id")
        this.reservableSpaceName = reservationJson.getString("reservable_space_name")
        // A missing overnight key falls back to false, while every getString here throws
        // JSONException when its key is absent.
        this.overnight = reservationJson.optBoolean("overnight", false)
        val startsAtDatetimeString = reservationJson.getString("starts_at")
        val endsAtDatetimeString = reservationJson.getString("ends_at")
        this.startsAt = Util.parseCalendarFromDatetimeString(startsAtDatetimeString)
        this.endsAt = Util.parseCalendarFromDatetimeString(endsAtDatetimeString)
    }

    companion object {
        @JvmStatic
        fun parseList(reservationsJson: JSONArray): List<Reservation> {
            // Sorts by Calendar comparison of startsAt, so the earliest start comes first.
            return (0 until reservationsJson.length())
                .map { reservationsJson.getJSONObject(it) }
                .map { Reservation(it) }
                .sortedBy { it.startsAt }
        }
    }
}
