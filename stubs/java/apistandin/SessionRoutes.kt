// Stands in for the backend's session, user and first-time-user endpoints (tokens.json, users/*,
// feedbacks.json, user_lookup/*), the files it serves for uploads, its two Airbnb pages and the rent
// payment page (no payment service stands behind it).
package apistandin

import com.google.gson.JsonObject
import java.util.Base64

internal fun ApiServer.sessionRoutes() {
    route("POST", "tokens.json", auth = false) { call ->
        val email = call.body.str("email")?.trim() ?: ""
        val user = all("users").objects().firstOrNull { email.isNotEmpty() && it.str("email").equals(email, ignoreCase = true) }
        if (user == null || user.str("password") != call.body.str("password")) fail(422, "The email and password combination is incorrect.")
        sessionReply(user)
    }

    route("GET", "users/current.json") { call ->
        ok("user" to userJson(call.user), "building" to buildingJson(call.user))
    }

    route("POST", "users/change_password.json") { call ->
        if (call.user.str("password") != call.body.str("old_password")) fail(422, "The current password is incorrect.")
        val newPassword = call.body.required("new_password", "Please enter a new password.")
        if (newPassword != call.body.str("new_password_confirmation")) fail(422, "The new passwords do not match.")
        call.user.addProperty("password", newPassword)
        ok()
    }

    route("POST", "users/update_current_user.json") { call ->
        val preference = call.body.getAsJsonObject("user")?.str("notification_preference")
        if (preference != "push" && preference != "email") fail(422, "Notifications go by push or by email.")
        call.user.addProperty("notification_preference", preference)
        ok("user" to userJson(call.user))
    }

    // No avatar in the body (the app's "remove photo") removes it.
    route("POST", "users/upload_avatar.json") { call ->
        val avatar = call.body.str("avatar")
        call.user.addProperty("avatar_url", if (avatar.isNullOrEmpty()) "" else storeBase64Upload(avatar, "image/jpeg"))
        ok("avatar_url" to call.user.str("avatar_url"))
    }

    route("POST", "feedbacks.json") { call ->
        val feedback = call.body.required("feedback", "Please enter your feedback.")
        insert("feedbacks", obj("user_id" to call.user.str("id"), "feedback" to feedback, "created_at" to now()))
        ok()
    }

    // Not found is HTTP 200 with success false: the app then asks for the full details.
    route("POST", "user_lookup/lookup_by_phone.json", auth = false) { call ->
        val phone = digits(call.body.getAsJsonObject("user")?.str("phone"))
        val user = all("users").objects().firstOrNull { phone.isNotEmpty() && digits(it.str("phone")) == phone }
        if (user != null) {
            ok("user_id" to user.str("id"))
        } else {
            val buildings = all("buildings").objects().map { obj("id" to it.str("id"), "name" to it.str("name")) }
            Reply(200, obj("success" to false, "message" to "We could not find that phone number.", "available_buildings" to buildings))
        }
    }

    // A known e-mail gets the account's id (activation by PIN); otherwise a request waits for
    // management, who approve it by giving it a user_id.
    route("POST", "user_lookup/lookup.json", auth = false) { call ->
        val details = call.body.getAsJsonObject("user") ?: fail(422, "Please enter your details.")
        val firstName = details.required("first_name", "Please enter your first name.")
        val lastName = details.required("last_name", "Please enter your last name.")
        val email = details.required("email", "Please enter your email address.")
        val unitNumber = details.required("unit_number", "Please enter your unit number.")
        val user = all("users").objects().firstOrNull { it.str("email").equals(email.trim(), ignoreCase = true) }
        if (user != null) {
            ok("user_id" to user.str("id"))
        } else {
            val building = if (details.str("building_id") != null) get("buildings", details.str("building_id"), "Building")
                else all("buildings").objects().singleOrNull() ?: fail(422, "Please choose your building.")
            val request = insert("user_requests", obj("first_name" to firstName, "last_name" to lastName, "email" to email,
                "unit_number" to unitNumber, "building_id" to building.str("id"), "phone" to digits(details.str("phone")),
                "status" to "pending", "created_at" to now()))
            ok("user_request_id" to request.str("id"))
        }
    }

    route("POST", "user_lookup/check_activation_pin.json", auth = false) { call ->
        val user = activatingUser(call.body)
        val pin = call.body.str("activation_pin")?.trim()
        if (pin.isNullOrEmpty() || pin != user.str("activation_pin")) fail(422, "That activation code is incorrect.")
        sessionReply(user)
    }

    // Sending is recorded in "sent_pins" (the SMS itself is not this server's to send).
    route("POST", "user_lookup/resend_activation_pin.json", auth = false) { call ->
        val user = activatingUser(call.body)
        insert("sent_pins", obj("user_id" to user.str("id"), "phone" to user.str("phone"), "activation_pin" to user.str("activation_pin"), "sent_at" to now()))
        ok()
    }

    route("GET", "uploads/{id}", auth = false) { call ->
        val upload = get("uploads", call.path("id"), "File")
        Reply(200, Base64.getDecoder().decode(upload.str("data")), upload.str("content_type")!!)
    }

    route("GET", "login_intro/redirect", auth = false) { _ ->
        html("<h1>Welcome home</h1><p>Message the management, book amenities, request maintenance and " +
            "see your deliveries, all from your phone.</p>")
    }

    route("GET", "airbnb/calendar") { call ->
        val bookings = call.user.array("airbnb_bookings").objects()
        if (!call.user.bool("airbnb_connected")) {
            html("<h1>Airbnb host calendar</h1><p>Connect your Airbnb account to see your bookings here.</p>" +
                "<p><a href=\"garberen-niido://airbnb_reauth\">Connect Airbnb</a></p>")
        } else {
            html("<h1>Airbnb host calendar</h1><p>${bookings.size} upcoming booking(s).</p><ul>" +
                bookings.joinToString("") { "<li>${escape(it.str("guest"))}: ${escape(it.str("check_in"))} to ${escape(it.str("check_out"))}</li>" } +
                "</ul><p><a href=\"garberen-niido://airbnb_reauth\">Reconnect Airbnb</a></p>")
        }
    }

    route("GET", "airbnb/access_denied") { _ ->
        html("<h1>Airbnb access denied</h1><p>Airbnb did not allow access to your account, so your bookings can't be shown.</p>" +
            "<p><a href=\"garberen-niido://airbnb_reauth\">Try again</a></p>")
    }

    // The page of user.clickpay_redirect_url (kept relative to the server), signed in by the
    // auth_token the app appends.
    route("GET", "clickpay/sso", auth = false) { call ->
        val session = all("tokens").objects().firstOrNull { it.str("token") == call.query["auth_token"] }
        val user = find("users", session?.str("user_id"))
            ?: return@route html("<h1>Pay rent</h1><p>Your session has expired. Please sign in again.</p>")
        val rent = user.getAsJsonObject("rent_card_data")
        html("<h1>Pay rent</h1><p>${escape(user.str("name"))}, unit ${escape(user.str("unit_number"))}</p>" +
            "<p>Amount due: $${escape(rent?.str("value") ?: "0.00")} ${escape(rent?.str("due_as_of"))}</p>")
    }
}

/** The session answer of sign-in and activation: a new token, the user and the building. */
internal fun ApiServer.sessionReply(user: JsonObject): Reply {
    val token = newToken()
    insert("tokens", obj("token" to token, "user_id" to user.str("id"), "created_at" to now()))
    return ok("auth_token" to token, "user" to userJson(user), "building" to buildingJson(user))
}

/** The user being activated: by user_id, else by an approved user request. */
private fun ApiServer.activatingUser(body: JsonObject): JsonObject {
    val userId = body.str("user_id")
    if (!userId.isNullOrEmpty()) return get("users", userId, "Account")
    val request = get("user_requests", body.str("user_request_id"), "Request")
    if (request.str("user_id") == null) fail(422, "Your request is still waiting for approval by management.")
    return get("users", request.str("user_id"), "Account")
}

internal fun ApiServer.userJson(user: JsonObject): JsonObject {
    val id = user.str("id")
    return obj(
        "id" to id,
        "name" to user.str("name"),
        "email" to user.str("email"),
        "phone" to user.str("phone"),
        "avatar_url" to (user.str("avatar_url") ?: ""),
        "notification_preference" to user.str("notification_preference"),
        "unread_message_count" to threadsOf(user).count { !it.array("read_by").hasValue(id) },
        "features" to user.array("features"),
        "lease_renewal" to user.get("lease_renewal"),
        "move_in_report" to openMoveInReport(user)?.let { moveInReportJson(it) },
        "maintenance_reviews" to maintenanceRequestsOf(user).filter { needsReview(it) }.map { maintenanceRequestJson(it) },
        "rent_card_data" to user.get("rent_card_data"),
        "clickpay_redirect_url" to (user.str("clickpay_redirect_url")?.let { baseUrl + "api/" + it } ?: ""),
        "visitors" to visitorsOf(user, authorizedEntrants = false).map { visitorJson(it) },
        "authorized_entrants" to visitorsOf(user, authorizedEntrants = true).map { authorizedEntrantJson(it) },
        "reservations" to reservationsOf(user).map { reservationJson(it) },
        "user_rentables" to userRentablesOf(user),
        "maintenance_requests" to maintenanceRequestsOf(user).map { maintenanceRequestJson(it) },
        "packages" to all("packages").objects().filter { it.str("user_id") == id && it.str("picked_up_at") == null }
            .map { obj("vendor" to it.str("vendor"), "description" to it.str("description"), "arrived_at" to it.str("arrived_at")) },
        "survey_card_data" to surveyCardData(user))
}

internal fun ApiServer.buildingJson(user: JsonObject): JsonObject = get("buildings", user.str("building_id"), "Building")

internal fun digits(text: String?): String = text?.filter { it.isDigit() } ?: ""

internal fun escape(text: String?): String =
    (text ?: "").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
