// Stands in for the backend's maintenance requests: maintenance_requests.json (create), dismiss,
// review, and the first reply on a request (which opens its conversation).
package apistandin

import com.google.gson.JsonObject

internal fun ApiServer.maintenanceRoutes() {
    route("POST", "maintenance_requests.json") { call ->
        val details = call.body.getAsJsonObject("maintenance_request") ?: fail(422, "Please describe the problem.")
        val summary = details.required("summary", "Please describe the problem.")
        val residentRequired = details.bool("resident_required")
        val scheduleInfo = details.str("schedule_info") ?: ""
        if (residentRequired && scheduleInfo.isBlank()) fail(422, "Please tell us when someone will be home.")
        val pickLists = buildingJson(call.user).array("pick_lists").objects()
        val itemIds = details.array("pick_list_item_ids").map { it.asString }.filter { it.isNotEmpty() }
        val items = itemIds.map { id -> pickLists.firstNotNullOfOrNull { findPickListItem(it.array("items").objects(), id) } ?: fail(422, "Unknown pick list item $id.") }
        val request = obj("user_id" to call.user.str("id"), "summary" to summary, "status" to "new", "created_at" to now(),
            "schedule_info" to scheduleInfo, "resident_required" to residentRequired,
            "category" to items.joinToString(" - ") { it.str("name")!! }.ifEmpty { null }, "pick_list_item_ids" to itemIds)
        call.body.str("photo")?.takeIf { it.isNotEmpty() }?.let { request.addProperty("photo_url", storeBase64Upload(it, "image/jpeg")) }
        insert("maintenance_requests", request)
        ok("maintenance_request" to maintenanceRequestJson(request))
    }

    route("POST", "maintenance_requests/dismiss.json") { call ->
        val request = reviewableRequest(call.user, call.body.str("id"))
        request.addProperty("review_dismissed", true)
        ok()
    }

    route("POST", "maintenance_requests/review.json") { call ->
        val request = reviewableRequest(call.user, call.body.str("id"))
        val rating = call.body.str("review_rating")?.toIntOrNull()
        if (rating == null || rating !in 0..5) fail(422, "Please rate from 0 to 5 stars.")
        request.addProperty("review_rating", rating)
        request.addProperty("review_comments", call.body.str("review_comments") ?: "")
        request.addProperty("reviewed_at", now())
        ok()
    }

    route("POST", "maintenance_requests/{id}/reply.json") { call ->
        val request = ownRequest(call.user, call.path("id"))
        val text = call.body.required("reply_text", "Please enter a reply.")
        val thread = find("message_threads", request.str("message_thread_id"))
            ?: insert("message_threads", newThread(listOf(call.user.str("id")), "Maintenance: " + request.str("summary"), "MaintenanceRequest", request.str("id")))
        request.addProperty("message_thread_id", thread.str("id"))
        addMessage(thread, call.user.str("id"), text)
        ok("message_thread" to threadJson(thread, call.user, shallow = false))
    }
}

/** The user's requests, newest first. */
internal fun ApiServer.maintenanceRequestsOf(user: JsonObject): List<JsonObject> =
    all("maintenance_requests").objects().filter { it.str("user_id") == user.str("id") }.sortedByDescending { parseDate(it.str("created_at")) }

/** A closed request the user has neither reviewed nor dismissed. */
internal fun needsReview(request: JsonObject): Boolean =
    request.str("status") == "closed" && request.str("review_rating") == null && !request.bool("review_dismissed")

internal fun maintenanceRequestJson(request: JsonObject): JsonObject =
    obj(*listOf("id", "summary", "status", "created_at", "opened_at", "closed_at", "completed_at", "schedule_info",
        "category", "photo_url", "message_thread_id").map { it to request.str(it) }.toTypedArray(),
        "resident_required" to request.bool("resident_required"))

private fun ApiServer.ownRequest(user: JsonObject, id: String?): JsonObject {
    val request = get("maintenance_requests", id, "Maintenance request")
    if (request.str("user_id") != user.str("id")) fail(404, "Maintenance request not found.")
    return request
}

private fun ApiServer.reviewableRequest(user: JsonObject, id: String?): JsonObject {
    val request = ownRequest(user, id)
    if (!needsReview(request)) fail(422, "This request is not waiting for a review.")
    return request
}

private fun findPickListItem(items: List<JsonObject>, id: String): JsonObject? =
    items.firstOrNull { it.str("id") == id } ?: items.firstNotNullOfOrNull { findPickListItem(it.array("items").objects(), id) }
