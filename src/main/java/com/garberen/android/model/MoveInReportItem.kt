/*
 * Gson model of one item in a move-in report room, with an issue flag, optional issue text and its
 * attachments.
 */
package com.garberen.android.model

import com.google.gson.annotations.SerializedName

data class MoveInReportItem(
    @SerializedName("id")
    val id: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("issue_text")
    val issueText: String?,
    @SerializedName("has_issue")
    val hasIssue: Boolean,
    @SerializedName("attachments")
    val attachments: List<MoveInReportItemAttachment>
)
