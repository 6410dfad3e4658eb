// Stands in for the backend's move-in report: move_in_reports/{id}, the room steps
// (move_in_report_rooms/{id}/complete|save|skip|duplicate), photo attachments of items
// (raw JPEG bodies) and move_in_reports/{id}/finalize (PNG signature). Room steps answer the whole
// updated report.
package apistandin

import com.google.gson.JsonObject
import java.util.Date

internal fun ApiServer.moveInReportRoutes() {
    route("GET", "move_in_reports/{id}") { call ->
        val report = openMoveInReport(call.user)?.takeIf { it.str("id") == call.path("id") } ?: fail(404, "Move-in report not found.")
        ok("move_in_report" to moveInReportJson(report))
    }

    route("POST", "move_in_report_rooms/{id}/complete") { call ->
        roomStep(call) { _, room ->
            updateItems(room, call.body)
            room.addProperty("completed", true)
            room.addProperty("skipped", false)
        }
    }

    route("POST", "move_in_report_rooms/{id}/save") { call ->
        roomStep(call) { _, room -> updateItems(room, call.body) }
    }

    route("POST", "move_in_report_rooms/{id}/skip") { call ->
        roomStep(call) { _, room ->
            if (!room.bool("skippable")) fail(422, "${room.str("name")} can't be skipped.")
            room.addProperty("skipped", true)
            room.addProperty("completed", false)
        }
    }

    // Completes the room and adds another like it (e.g. "Bedroom 2") after the last of its kind.
    route("POST", "move_in_report_rooms/{id}/duplicate") { call ->
        roomStep(call) { report, room ->
            if (!room.bool("dupable")) fail(422, "${room.str("name")} can't be added again.")
            updateItems(room, call.body)
            room.addProperty("completed", true)
            room.addProperty("skipped", false)
            val rooms = report.array("move_in_report_rooms")
            val sameKind = rooms.objects().filter { it.str("name") == room.str("name") }
            val copy = room.deepCopy()
            copy.addProperty("id", newId())
            copy.addProperty("nickname", "${room.str("name")} ${sameKind.size + 1}")
            copy.addProperty("completed", false)
            copy.addProperty("skipped", false)
            copy.array("move_in_report_items").objects().forEach {
                it.addProperty("id", newId())
                it.remove("issue_text")
                it.addProperty("has_issue", false)
                it.add("attachments", element(emptyList<String>()))
            }
            val after = rooms.indexOf(sameKind.last())
            val reordered = rooms.toList().let { it.subList(0, after + 1) + copy + it.subList(after + 1, it.size) }
            report.add("move_in_report_rooms", element(reordered))
        }
    }

    // The attachment id is made by the app; sending it again replaces the photo.
    route("POST", "move_in_report_items/{itemId}/add_attachment/{attachmentId}") { call ->
        val (report, item) = reportItem(call.user, call.path("itemId"))
        if (call.bytes.isEmpty()) fail(422, "The photo is empty.")
        val attachments = item.array("attachments")
        attachments.removeWhere { it.asJsonObject.str("id") == call.path("attachmentId") }
        attachments.add(obj("id" to call.path("attachmentId"), "url" to storeUpload(call.bytes, "image/jpeg")))
        report.addProperty("started", true)
        ok("move_in_report" to moveInReportJson(report))
    }

    route("DELETE", "move_in_report_items/{itemId}/remove_attachment/{attachmentId}") { call ->
        val (report, item) = reportItem(call.user, call.path("itemId"))
        val attachments = item.array("attachments")
        if (attachments.objects().none { it.str("id") == call.path("attachmentId") }) fail(404, "Photo not found.")
        attachments.removeWhere { it.asJsonObject.str("id") == call.path("attachmentId") }
        ok("move_in_report" to moveInReportJson(report))
    }

    route("POST", "move_in_reports/{id}/finalize") { call ->
        val report = openMoveInReport(call.user)?.takeIf { it.str("id") == call.path("id") } ?: fail(404, "Move-in report not found.")
        val unfinished = report.array("move_in_report_rooms").objects().firstOrNull { !it.bool("completed") && !it.bool("skipped") }
        if (unfinished != null) fail(422, "Please finish ${unfinished.str("nickname") ?: unfinished.str("name")} first.")
        if (call.bytes.isEmpty()) fail(422, "Please sign the move-in report.")
        report.addProperty("signature_url", storeUpload(call.bytes, "image/png"))
        report.addProperty("finalized_at", now())
        ok()
    }
}

/** The user's report that is not finalized yet. */
internal fun ApiServer.openMoveInReport(user: JsonObject): JsonObject? =
    all("move_in_reports").objects().firstOrNull { it.str("user_id") == user.str("id") && it.str("finalized_at") == null }

/** The report as the app reads it, with days_left counted from today. */
internal fun moveInReportJson(report: JsonObject): JsonObject {
    val json = report.without("user_id", "signature_url", "finalized_at")
    val dueAt = parseDate(report.str("due_at"))
    json.addProperty("days_left", if (dueAt == null) 0 else maxOf(0L, (dueAt.time - Date().time + 86399999) / 86400000))
    return json
}

private fun ApiServer.roomStep(call: ApiServer.Call, change: (report: JsonObject, room: JsonObject) -> Unit): Reply {
    val report = openMoveInReport(call.user) ?: fail(404, "Move-in report not found.")
    val room = report.array("move_in_report_rooms").objects().firstOrNull { it.str("id") == call.path("id") } ?: fail(404, "Room not found.")
    change(report, room)
    report.addProperty("started", true)
    return ok("move_in_report" to moveInReportJson(report))
}

/** Sets each sent item's has_issue and issue_text. */
private fun updateItems(room: JsonObject, body: JsonObject) {
    val items = room.array("move_in_report_items").objects()
    for (sent in body.array("move_in_report_items").objects()) {
        val item = items.firstOrNull { it.str("id") == sent.str("id") } ?: fail(422, "Unknown item ${sent.str("id")}.")
        item.addProperty("has_issue", sent.bool("has_issue"))
        item.addProperty("issue_text", sent.str("issue_text"))
    }
}

private fun ApiServer.reportItem(user: JsonObject, itemId: String): Pair<JsonObject, JsonObject> {
    val report = openMoveInReport(user) ?: fail(404, "Move-in report not found.")
    val item = report.array("move_in_report_rooms").objects().flatMap { it.array("move_in_report_items").objects() }
        .firstOrNull { it.str("id") == itemId } ?: fail(404, "Item not found.")
    return report to item
}
