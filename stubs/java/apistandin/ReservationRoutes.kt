// Stands in for the backend's amenity reservations: reservable_spaces, rentables,
// reservations.json (list for a space, create), reservations/{id}.json (delete) and
// reservations/create_overnight.
package apistandin

import com.google.gson.JsonObject
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.Date
import java.util.Locale

internal fun ApiServer.reservationRoutes() {
    route("GET", "reservable_spaces") { call ->
        ok("reservable_spaces" to all("reservable_spaces").objects().filter { it.str("building_id") == call.user.str("building_id") }
            .map { it.without("building_id") })
    }

    // remaining = total less the items now checked out.
    route("GET", "rentables") { call ->
        ok("rentables" to all("rentables").objects().filter { it.str("building_id") == call.user.str("building_id") }.map { rentable ->
            val out = all("user_rentables").objects().count { it.str("rentable_id") == rentable.str("id") && it.str("returned_at") == null }
            rentable.without("building_id").also { it.addProperty("remaining", rentable.get("total").asInt - out) }
        })
    }

    route("GET", "reservations.json") { call ->
        val space = get("reservable_spaces", call.query["reservable_space_id"], "Reservable space")
        ok("reservations" to all("reservations").objects().filter { it.str("reservable_space_id") == space.str("id") }
            .sortedBy { parseDate(it.str("starts_at")) }.map { reservationJson(it) })
    }

    // starts_at / ends_at come as Date.toString() ("Mon Mar 04 10:00:00 EST 2019").
    route("POST", "reservations.json") { call ->
        val details = call.body.getAsJsonObject("reservation") ?: fail(422, "Please choose a time.")
        val space = reservableSpace(details.str("reservable_space_id"))
        val startsAt = parseDate(details.str("starts_at")) ?: fail(422, "Please choose a start time.")
        val endsAt = parseDate(details.str("ends_at")) ?: fail(422, "Please choose an end time.")
        if (!endsAt.after(startsAt)) fail(422, "The reservation must end after it starts.")
        val maxHours = space.get("max_reservation_time")?.takeIf { !it.isJsonNull }?.asDouble
        if (maxHours != null && (endsAt.time - startsAt.time) > maxHours * 3600000) fail(422, "Reservations here last at most ${maxHours.toString().removeSuffix(".0")} hours.")
        val purchaseOptionId = purchaseOption(space, details.str("purchase_option_id"))
        val taken = all("reservations").objects().any {
            it.str("reservable_space_id") == space.str("id") && parseDate(it.str("starts_at"))!!.before(endsAt) && parseDate(it.str("ends_at"))!!.after(startsAt)
        }
        if (taken) fail(422, "That time is already reserved.")
        val reservation = insert("reservations", obj("user_id" to call.user.str("id"), "reservable_space_id" to space.str("id"),
            "overnight" to false, "starts_at" to iso(startsAt), "ends_at" to iso(endsAt), "purchase_option_id" to purchaseOptionId, "created_at" to now()))
        ok("reservation" to reservationJson(reservation))
    }

    route("DELETE", "reservations/{id}.json") { call ->
        val reservation = get("reservations", call.path("id"), "Reservation")
        if (reservation.str("user_id") != call.user.str("id")) fail(404, "Reservation not found.")
        all("reservations").remove(reservation)
        ok()
    }

    // dates: one per night in Gson's default form ("Mar 4, 2019 3:41:07 PM"); the stay runs from
    // check-in on the first night to check-out the day after the last. The app reads only 2xx
    // bodies here, so refusals are HTTP 200 with success false.
    route("POST", "reservations/create_overnight") { call ->
        try {
            val details = call.body.getAsJsonObject("reservation") ?: fail(422, "Please choose your nights.")
            val space = reservableSpace(details.str("reservable_space_id"))
            if (!space.bool("overnight_space")) fail(422, "${space.str("name")} can't be reserved overnight.")
            val nights = details.array("dates").map { localDate(parseDate(it.asString) ?: fail(422, "Unreadable date ${it.asString}.")) }.distinct().sorted()
            if (nights.isEmpty()) fail(422, "Please choose your nights.")
            if (nights.last() != nights.first().plusDays(nights.size - 1L)) fail(422, "The nights must follow one another.")
            if (nights.size > space.get("max_nights").asInt) fail(422, "You can stay at most ${space.get("max_nights").asInt} nights.")
            val purchaseOptionId = purchaseOption(space, details.str("purchase_option_id"))
            val booked = all("reservations").objects().filter { it.str("reservable_space_id") == space.str("id") }.flatMap { nightsOf(it) }
            if (nights.any { it in booked }) fail(422, "Some of those nights are already booked.")
            val startsAt = at(nights.first(), hour(space.str("checkin_hour"), LocalTime.of(15, 0)))
            val endsAt = at(nights.last().plusDays(1), hour(space.str("checkout_hour"), LocalTime.of(11, 0)))
            insert("reservations", obj("user_id" to call.user.str("id"), "reservable_space_id" to space.str("id"), "overnight" to true,
                "starts_at" to iso(startsAt), "ends_at" to iso(endsAt), "purchase_option_id" to purchaseOptionId, "created_at" to now()))
            ok("message" to "Your stay at ${space.str("name")} is booked.")
        } catch (e: ApiError) {
            Reply(200, obj("success" to false, "message" to e.message))
        }
    }
}

internal fun ApiServer.reservationsOf(user: JsonObject): List<JsonObject> =
    all("reservations").objects().filter { it.str("user_id") == user.str("id") }.sortedBy { parseDate(it.str("starts_at")) }

internal fun ApiServer.reservationJson(reservation: JsonObject): JsonObject =
    obj("id" to reservation.str("id"), "user_id" to reservation.str("user_id"),
        "reservable_space_id" to reservation.str("reservable_space_id"),
        "reservable_space_name" to find("reservable_spaces", reservation.str("reservable_space_id"))?.str("name"),
        "overnight" to reservation.bool("overnight"), "starts_at" to reservation.str("starts_at"), "ends_at" to reservation.str("ends_at"))

/** The rentables the user has checked out and not returned. */
internal fun ApiServer.userRentablesOf(user: JsonObject): List<JsonObject> =
    all("user_rentables").objects().filter { it.str("user_id") == user.str("id") && it.str("returned_at") == null }.map {
        obj("name" to find("rentables", it.str("rentable_id"))?.str("name"), "label" to it.str("label"), "checked_out_at" to it.str("checked_out_at"))
    }

private fun ApiServer.reservableSpace(id: String?): JsonObject {
    val space = get("reservable_spaces", id, "Reservable space")
    if (space.bool("disallow_resident_reservations")) fail(422, "Please ask the staff to reserve ${space.str("name")}.")
    return space
}

/** The chosen purchase option's id; required where the space takes payment. */
private fun purchaseOption(space: JsonObject, id: String?): String? {
    if (!space.bool("payment_required")) return null
    if (space.array("purchase_options").objects().none { it.str("id") == id }) fail(422, "Please choose a purchase option.")
    return id
}

/** The nights a reservation covers: each day from its start up to (not including) its end day. */
private fun nightsOf(reservation: JsonObject): List<LocalDate> {
    val first = localDate(parseDate(reservation.str("starts_at"))!!)
    val end = localDate(parseDate(reservation.str("ends_at"))!!)
    return generateSequence(first) { it.plusDays(1) }.takeWhile { it.isBefore(end) }.toList().ifEmpty { listOf(first) }
}

private fun localDate(date: Date): LocalDate = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate()

private fun at(day: LocalDate, time: LocalTime): Date = Date.from(day.atTime(time).atZone(ZoneId.systemDefault()).toInstant())

/** "3:00 PM" to 15:00; the fallback when the space gives none. */
private fun hour(text: String?, fallback: LocalTime): LocalTime {
    val date = text?.let { SimpleDateFormat("h:mm a", Locale.US).parse(it, ParsePosition(0)) } ?: return fallback
    return date.toInstant().atZone(ZoneId.systemDefault()).toLocalTime()
}
