/*
 * Declares the Retrofit endpoints for one move-in report: fetching it, acting on its rooms
 * (complete, save, skip, duplicate), attaching or removing files on its items, and finalizing the
 * whole report. Each room and attachment action answers with a MoveInReportResponse, so a caller
 * can refresh its view of the report from the reply. Finalizing answers with only a
 * SuccessResponse. Each method yields an unstarted Call that the caller must execute or enqueue.
 */
package com.garberen.android.api.moveinreport

import com.google.gson.annotations.SerializedName
import com.garberen.android.api.ApiClient
import com.garberen.android.api.SuccessResponse
import com.garberen.android.model.MoveInReport
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface MoveInReportApi {
    /**
     * moveInReport is nullable, so callers must handle a reply with no report, whatever success
     * holds.
     */
    data class MoveInReportResponse(@SerializedName("success") val success: Boolean,
                                    @SerializedName("move_in_report") val moveInReport: MoveInReport?)

    @GET("move_in_reports/{id}")
    fun getMoveInReport(@Path("id") id: String): Call<MoveInReportResponse>

    data class CompletedMoveInReportRoomItem(@SerializedName("id") val id: String,
                                             @SerializedName("issue_text") val issueText: String?,
                                             @SerializedName("has_issue") val hasIssue: Boolean)

    /**
     * One body shape serves complete, save and duplicate; each item carries its id plus the issue
     * flag and optional issue text.
     */
    data class CompletedMoveInReportRoom(@SerializedName("move_in_report_items") val moveInReportItems: List<CompletedMoveInReportRoomItem>)
    @POST("move_in_report_rooms/{id}/complete")
    fun completeRoom(@Path("id") moveInReportRoomId: String,
                     @Body moveInReportRoom: CompletedMoveInReportRoom): Call<MoveInReportResponse>

    @POST("move_in_report_rooms/{id}/save")
    fun saveRoom(@Path("id") moveInReportRoomId: String,
                     @Body moveInReportRoom: CompletedMoveInReportRoom): Call<MoveInReportResponse>

    /**
     * Skipping sends no body, so any item answers entered for the room are not part of this
     * request.
     */
    @POST("move_in_report_rooms/{id}/skip")
    fun skipRoom(@Path("id") moveInReportRoomId: String): Call<MoveInReportResponse>

    @POST("move_in_report_rooms/{id}/duplicate")
    fun duplicateRoom(@Path("id") moveInReportRoomId: String,
                      @Body moveInReportRoom: CompletedMoveInReportRoom): Call<MoveInReportResponse>

    /**
     * Both ids fill URL path segments. The attachment content goes as a raw RequestBody whose
     * media type the caller sets.
     */
    @POST("move_in_report_items/{moveInReportItemId}/add_attachment/{attachment_id}")
    fun addAttachment(@Path("moveInReportItemId") moveInReportItemId: String,
                      @Path("attachment_id") attachmentId: String,
                      @Body content: RequestBody): Call<MoveInReportResponse>

    @DELETE("move_in_report_items/{moveInReportItemId}/remove_attachment/{attachment_id}")
    fun removeAttachment(@Path("moveInReportItemId") moveInReportItemId: String,
                         @Path("attachment_id") attachmentId: String): Call<MoveInReportResponse>

    @POST("move_in_reports/{moveInReportId}/finalize")
    fun finalizeMoveInReport(@Path("moveInReportId") moveInReportId: String,
                             @Body content: RequestBody): Call<SuccessResponse>

    companion object {
        fun getApi(): MoveInReportApi = ApiClient.getRetrofit().create(MoveInReportApi::class.java)
    }
}
