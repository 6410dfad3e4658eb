// Stands in for the backend's visitors: visitors.json (a guest or delivery, or with
// authorized_entrant an authorized entrant) and visitors/archive.json.
package apistandin

import com.google.gson.JsonObject
import java.util.Date

internal fun ApiServer.visitorRoutes() {
    route("POST", "visitors.json") { call ->
        val name = call.body.required("name", "Please enter a name.")
        val visitor = if (call.body.bool("authorized_entrant")) {
            if (call.body.str("terms_and_conditions") != "1") fail(422, "Please accept the terms and conditions.")
            val expiresAt = expiry(call.body.str("expires_at")) ?: fail(422, "Please choose when the authorization ends.")
            obj("authorized_entrant" to true, "name" to name, "company" to (call.body.str("company") ?: ""),
                "entry_dates" to (call.body.str("entry_dates") ?: ""), "expires_at" to iso(expiresAt))
        } else {
            obj("authorized_entrant" to false, "name" to name, "delivery" to call.body.bool("delivery"),
                "meet_in_lobby" to call.body.bool("meet_in_lobby"))
        }
        visitor.addProperty("user_id", call.user.str("id"))
        visitor.addProperty("archived", false)
        visitor.addProperty("created_at", now())
        insert("visitors", visitor)
        ok("visitor" to if (visitor.bool("authorized_entrant")) authorizedEntrantJson(visitor) else visitorJson(visitor))
    }

    route("POST", "visitors/archive.json") { call ->
        val visitor = get("visitors", call.body.str("guest_id"), "Guest")
        if (visitor.str("user_id") != call.user.str("id") || visitor.bool("archived")) fail(404, "Guest not found.")
        if (visitor.str("checked_in_at") != null) fail(422, "${visitor.str("name")} has already checked in.")
        visitor.addProperty("archived", true)
        ok()
    }
}

/** The user's live visitors, or authorized entrants whose authorization has not ended. */
internal fun ApiServer.visitorsOf(user: JsonObject, authorizedEntrants: Boolean): List<JsonObject> =
    all("visitors").objects().filter {
        it.str("user_id") == user.str("id") && !it.bool("archived") && it.bool("authorized_entrant") == authorizedEntrants &&
            (!authorizedEntrants || parseDate(it.str("expires_at"))?.after(Date()) != false)
    }

internal fun visitorJson(visitor: JsonObject): JsonObject =
    obj("id" to visitor.str("id"), "name" to visitor.str("name"), "checked_in_at" to visitor.str("checked_in_at"),
        "delivery" to visitor.bool("delivery"), "meet_in_lobby" to visitor.bool("meet_in_lobby"))

internal fun authorizedEntrantJson(visitor: JsonObject): JsonObject =
    obj("id" to visitor.str("id"), "name" to visitor.str("name"), "company" to visitor.str("company"),
        "entry_dates" to visitor.str("entry_dates"), "checked_in_at" to visitor.str("checked_in_at"), "expires_at" to visitor.str("expires_at"))

/** The expiry as a date form parseDate knows, or epoch milliseconds. */
private fun expiry(text: String?): Date? = parseDate(text) ?: text?.toLongOrNull()?.let { Date(it) }
