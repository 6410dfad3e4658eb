/*
 * Gson model of a move-in report with its due date, days remaining, started flag, acknowledgment
 * text exposed as legalText, and its rooms.
 */
package com.garberen.android.model

import com.google.gson.annotations.SerializedName
import java.util.Date

data class MoveInReport(
    @SerializedName("id")
    val id: String,
    @SerializedName("due_at")
    val dueAt: Date?,
    @SerializedName("days_left")
    val daysLeft: Int,
    @SerializedName("started")
    val started: Boolean,
    @SerializedName("move_in_report_acknowledgment")
    val legalText: String?,
    @SerializedName("move_in_report_rooms")
    val moveInReportRooms: List<MoveInReportRoom>
)
