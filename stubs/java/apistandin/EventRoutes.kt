// Stands in for the backend's events: event_calendars/{id}, events/{id}/create_rsvp (form fields
// guest_option_id, purchase_option_id) and events/{id}/destroy_rsvp.
package apistandin

import com.google.gson.JsonObject

internal fun ApiServer.eventRoutes() {
    route("GET", "event_calendars/{id}") { call ->
        val calendar = get("event_calendars", call.path("id"), "Event calendar")
        val events = all("events").objects().filter { it.str("event_calendar_id") == calendar.str("id") }.sortedBy { parseDate(it.str("starts_at")) }
        ok("event_calendar" to calendar.without().also { it.add("events", element(events.map { event -> eventJson(event, call.user) })) })
    }

    route("POST", "events/{id}/create_rsvp") { call ->
        val event = get("events", call.path("id"), "Event")
        if (rsvpOf(event, call.user) != null) fail(422, "You have already RSVPed to ${event.str("name")}.")
        if (spotsLeft(event) == 0) fail(422, "${event.str("name")} is full.")
        val guestOptionId = call.body.str("guest_option_id")
        if (guestOptionId != null && event.array("guest_options").objects().none { it.str("id") == guestOptionId }) fail(422, "Unknown guest option.")
        val purchaseOptionId = call.body.str("purchase_option_id")
        if (event.bool("payment_required") && event.array("purchase_options").objects().none { it.str("id") == purchaseOptionId }) fail(422, "Please choose a purchase option.")
        insert("rsvps", obj("event_id" to event.str("id"), "user_id" to call.user.str("id"), "guest_option_id" to guestOptionId,
            "purchase_option_id" to purchaseOptionId, "created_at" to now()))
        ok()
    }

    route("DELETE", "events/{id}/destroy_rsvp") { call ->
        val event = get("events", call.path("id"), "Event")
        all("rsvps").remove(rsvpOf(event, call.user) ?: fail(404, "You have not RSVPed to ${event.str("name")}."))
        ok()
    }
}

/** An event as the user sees it: reserved when they have RSVPed, spots_left where it has a capacity. */
private fun ApiServer.eventJson(event: JsonObject, user: JsonObject): JsonObject {
    val json = event.without("event_calendar_id", "capacity", "created_at")
    json.addProperty("reserved", rsvpOf(event, user) != null)
    spotsLeft(event)?.let { json.addProperty("spots_left", if (it == 1) "1 spot left" else "$it spots left") }
    return json
}

private fun ApiServer.rsvpOf(event: JsonObject, user: JsonObject): JsonObject? =
    all("rsvps").objects().firstOrNull { it.str("event_id") == event.str("id") && it.str("user_id") == user.str("id") }

private fun ApiServer.spotsLeft(event: JsonObject): Int? {
    val capacity = event.str("capacity")?.toInt() ?: return null
    return maxOf(0, capacity - all("rsvps").objects().count { it.str("event_id") == event.str("id") })
}
