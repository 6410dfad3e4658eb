/*
 * Turns a MaintenanceRequest into an immutable messagable that Gson can map to and from JSON
 * through the SerializedName keys. The Factory copies the request's fields, formats its dates to
 * strings with DensityUtils, and fixes the type to Messagable.TYPE_MAINTENANCE_REQUEST.
 */
package com.garberen.android.messagable

import com.google.gson.annotations.SerializedName
import com.garberen.android.model.MaintenanceRequest
import com.garberen.android.util.DensityUtils

data class MaintenanceRequestMessagable(
    @SerializedName(Messagable.COL_MESSAGABLE_ID)
    override val messagableId: String,

    @SerializedName(Messagable.COL_MESSAGABLE_TYPE)
    override val messagableType: String,

    @SerializedName("created_at")
    val createdAt: String,

    @SerializedName("opened_at")
    val openedAt: String?,

    @SerializedName("closed_at")
    val closedAt: String?,

    @SerializedName("status")
    val status: String,

    @SerializedName("summary")
    val summary: String?,

    @SerializedName("schedule_info")
    val scheduleInfo: String?,

    @SerializedName("resident_required")
    val residentRequired: Boolean,

    @SerializedName("category")
    val category: String?,

    @SerializedName("photo_url")
    val photoUrl: String?
) : Messagable {

    companion object Factory {
        fun fromMaintenanceRequest(maintenanceRequest: MaintenanceRequest): Messagable {
            // A request without an id cannot become a messagable, so this fails fast with
            // IllegalArgumentException instead of building one with no id.
            val messagableId = maintenanceRequest.id ?: throw IllegalArgumentException("Attempting to create a MaintenanceRequestMessagable from an invalid MaintenanceRequest")
            val createdAt = DensityUtils.formatDate(maintenanceRequest.createdAt)
            // Opened and closed dates stay null when the request has none; only createdAt is
            // always formatted.
            val openedAt = maintenanceRequest.openedAt?.let { DensityUtils.formatDate(it) }
            val closedAt = maintenanceRequest.closedAt?.let { DensityUtils.formatDate(it) }
            // Arguments are positional, so their order must match the constructor's parameter
            // list.
            return MaintenanceRequestMessagable(
                messagableId,
                Messagable.TYPE_MAINTENANCE_REQUEST,
                createdAt,
                openedAt,
                closedAt,
                maintenanceRequest.status,
                maintenanceRequest.summary,
                maintenanceRequest.scheduleInfo,
                maintenanceRequest.isResidentRequired,
                maintenanceRequest.category,
                maintenanceRequest.photoUrl
            )
        }
    }
}
