// Stands in for the backend's messages: message_threads.json (list), message_threads/{id}.json,
// reply, mark read, archive (one or many) and new threads to management.
// A thread's id is its main message's id; "user_ids" are the residents in it (management writes
// messages without a user_id, and its threads carry a "from_name"); "read_by" and "archived_by"
// hold user ids.
package apistandin

import com.google.gson.JsonObject

internal fun ApiServer.messageRoutes() {
    route("GET", "message_threads.json") { call ->
        val shallow = call.query["shallow"] == "true"
        ok("message_threads" to threadsOf(call.user).map { threadJson(it, call.user, shallow) })
    }

    route("GET", "message_threads/{id}.json") { call ->
        ok("message_thread" to threadJson(threadOf(call.user, call.path("id")), call.user, shallow = false))
    }

    route("POST", "message_threads/reply.json") { call ->
        val thread = threadOf(call.user, call.body.str("message_id"))
        if (!thread.bool("can_reply")) fail(422, "This conversation does not take replies.")
        val message = addMessage(thread, call.user.str("id"), call.body.required("reply_text", "Please enter a reply."))
        ok("message" to messageJson(message, call.user))
    }

    route("POST", "message_threads/mark_read.json") { call ->
        threadOf(call.user, call.body.str("message_id")).array("read_by").addOnce(call.user.str("id"))
        ok()
    }

    route("POST", "message_threads/archive.json") { call ->
        threadOf(call.user, call.body.str("message_id")).array("archived_by").addOnce(call.user.str("id"))
        ok()
    }

    route("POST", "message_threads/create_to_management.json") { call ->
        val subject = call.body.required("subject", "Please enter a subject.")
        val body = call.body.required("body", "Please enter a message.")
        val thread = insert("message_threads", newThread(listOf(call.user.str("id")), subject, null, null))
        addMessage(thread, call.user.str("id"), body)
        ok("message_thread" to threadJson(thread, call.user, shallow = false))
    }

    route("POST", "message_threads/mark_read_all") { call ->
        call.body.array("message_ids").map { threadOf(call.user, it.asString) }.forEach { it.array("read_by").addOnce(call.user.str("id")) }
        ok()
    }

    route("POST", "message_threads/archive_all") { call ->
        call.body.array("message_ids").map { threadOf(call.user, it.asString) }.forEach { it.array("archived_by").addOnce(call.user.str("id")) }
        ok()
    }
}

internal fun newThread(userIds: List<String?>, subject: String, messagableType: String?, messagableId: String?): JsonObject =
    obj("user_ids" to userIds, "subject" to subject, "messagable_type" to messagableType, "messagable_id" to messagableId,
        "can_reply" to true, "read_by" to emptyList<String>(), "archived_by" to emptyList<String>(),
        "created_at" to now(), "messages" to emptyList<String>())

/** Adds a message (the first one takes the thread's id); it is unread and unarchived for the others. */
internal fun ApiServer.addMessage(thread: JsonObject, userId: String?, body: String): JsonObject {
    val messages = thread.array("messages")
    val message = obj("id" to if (messages.size() == 0) thread.str("id") else newId(), "user_id" to userId, "body" to body, "created_at" to now())
    messages.add(message)
    thread.add("read_by", element(listOfNotNull(userId)))
    thread.add("archived_by", element(emptyList<String>()))
    return message
}

/** The user's threads that are not archived, latest activity first. */
internal fun ApiServer.threadsOf(user: JsonObject): List<JsonObject> =
    all("message_threads").objects()
        .filter { it.array("user_ids").hasValue(user.str("id")) && !it.array("archived_by").hasValue(user.str("id")) }
        .sortedByDescending { parseDate(lastActivity(it)) }

private fun ApiServer.threadOf(user: JsonObject, id: String?): JsonObject {
    val thread = get("message_threads", id, "Conversation")
    if (!thread.array("user_ids").hasValue(user.str("id"))) fail(404, "Conversation not found.")
    return thread
}

private fun lastActivity(thread: JsonObject): String? =
    thread.array("messages").objects().lastOrNull()?.str("created_at") ?: thread.str("created_at")

/** A thread as the viewer sees it; semi_anonymous_name names the other side (from_name, else the other resident). */
internal fun ApiServer.threadJson(thread: JsonObject, viewer: JsonObject, shallow: Boolean): JsonObject {
    val messages = thread.array("messages").objects()
    val other = thread.array("user_ids").map { it.asString }.firstOrNull { it != viewer.str("id") }?.let { find("users", it) }
    val preview = messages.lastOrNull()?.str("body")?.replace(Regex("<[^>]*>"), "")?.trim()?.take(120) ?: ""
    return obj(
        "messagable" to messagableJson(thread.str("messagable_type"), thread.str("messagable_id"), viewer),
        "subject" to thread.str("subject"),
        "latest_body_preview" to preview,
        "semi_anonymous_name" to (thread.str("from_name") ?: other?.str("semi_anonymous_name") ?: "Management"),
        "created_at" to lastActivity(thread),
        "message_count" to messages.size,
        "read" to thread.array("read_by").hasValue(viewer.str("id")),
        "can_reply" to thread.bool("can_reply"),
        "main_message_id" to thread.str("id"),
        "messages" to if (shallow) null else messages.map { messageJson(it, viewer) })
}

internal fun messageJson(message: JsonObject, viewer: JsonObject): JsonObject =
    obj("id" to message.str("id"), "body" to message.str("body"), "created_at" to message.str("created_at"),
        "from_me" to (message.str("user_id") != null && message.str("user_id") == viewer.str("id")))

/** What a thread is about, in the shape the app parses for each messagable_type. */
private fun ApiServer.messagableJson(type: String?, id: String?, viewer: JsonObject): JsonObject? {
    val typed = obj("messagable_type" to type)
    val item: JsonObject = when (type) {
        "CommunityPost" -> find("community_posts", id)?.let { postJson(it, viewer) }
        "MaintenanceRequest" -> find("maintenance_requests", id)?.let { maintenanceRequestJson(it).without("completed_at", "message_thread_id") }
        "Deal" -> find("deals", id)?.let { it.without("building_id").also { deal -> deal.addProperty("messagable_id", deal.str("id")) } }
        "Event" -> find("events", id)?.let {
            obj("id" to it.str("id"), "created_at" to it.str("created_at"), "event_calendar_id" to it.str("event_calendar_id"),
                "name" to it.str("name"), "featured_display" to it.str("featured_display"), "time_display" to it.str("time_display"),
                "description" to it.str("description"), "image_url" to it.str("image_url"))
        }
        "Survey" -> find("surveys", id)?.let { obj("id" to it.str("id"), "name" to it.str("name"), "expires_on" to it.str("expires_on")) }
        "BuildingTile" -> buildingJson(viewer).array("building_tiles").objects().firstOrNull { it.str("id") == id }?.deepCopy()
        "Document" -> find("documents", id)?.deepCopy()
        else -> null
    } ?: return null
    item.entrySet().forEach { (key, value) -> typed.add(key, value) }
    return typed
}
