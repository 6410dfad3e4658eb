/*
 * Gson model of one room in a move-in report, with flags for whether it may be duplicated or
 * skipped, whether it was completed or skipped, and its items.
 */
package com.garberen.android.model

import com.google.gson.annotations.SerializedName

data class MoveInReportRoom(
    @SerializedName("id")
    val id: String,
    @SerializedName("name")
    val name: String?,
    @SerializedName("plural_name")
    val pluralName: String?,
    @SerializedName("nickname")
    val nickname: String,
    @SerializedName("hint")
    private val hint: String?,
    @SerializedName("dupable")
    val dupable: Boolean,
    @SerializedName("skippable")
    val skippable: Boolean,
    @SerializedName("completed")
    val completed: Boolean,
    @SerializedName("skipped")
    val skipped: Boolean,
    @SerializedName("move_in_report_items")
    val moveInReportItems: List<MoveInReportItem>
)
