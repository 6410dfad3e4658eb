/*
 * Common shape for Serializable messagables: nullable id and type, plus the JSON keys and type
 * name they share.
 */
package com.garberen.android.messagable

import java.io.Serializable

interface Messagable : Serializable {

    val messagableId: String?
    val messagableType: String?

    companion object Companion {
        const val COL_MESSAGABLE_ID = "id"
        const val COL_MESSAGABLE_TYPE = "messagable_type"
        const val TYPE_MAINTENANCE_REQUEST = "MaintenanceRequest"
    }
}
