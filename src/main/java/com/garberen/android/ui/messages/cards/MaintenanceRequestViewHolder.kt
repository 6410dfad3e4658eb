/*
 * Binds a maintenance request row with an optional photo, a status line, the summary, an optional
 * category, and a last line that depends on whether the resident must be present. Raw status codes
 * are mapped to localized strings. Unknown codes are logged and shown as a dash. Optional views
 * are shown or hidden on each bind, so recycled rows do not keep a previous request's state.
 */
package com.garberen.android.ui.messages.cards

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.garberen.android.Application
import com.garberen.android.messagable.MaintenanceRequestMessagable
import com.garberen.android.util.CrashReporter
import com.garberen.android.util.loadImage
import com.garberen.android.util.setVisible
import com.niido.niidomd.R

class MaintenanceRequestViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)
{
    fun bind(maintenanceRequestMessagable: MaintenanceRequestMessagable)
    {
        // Update image
        val imageView = itemView.findViewById<ImageView>(R.id.messagableMaintenanceRequestImage)
        // Hidden when photoUrl is null or empty; loadImage is still called below with that same
        // value.
        imageView.setVisible(!maintenanceRequestMessagable.photoUrl.isNullOrEmpty())
        itemView.findViewById<ImageView>(R.id.messagableMaintenanceRequestImage).loadImage(
            maintenanceRequestMessagable.photoUrl
        )

        // Update info
        val status: String = when (maintenanceRequestMessagable.status) {
            "open" -> itemView.context.getString(R.string.messagable_maintenance_request_status_open)
            "new" -> itemView.context.getString(R.string.messagable_maintenance_request_status_new)
            "closed" -> itemView.context.getString(R.string.messagable_maintenance_request_status_closed)
            else -> {
                // An unknown status does not stop the bind: for example "pending" is reported
                // through CrashReporter, and the info line is formatted with "-" in its place.
                CrashReporter.logMessage("Unknown maintenance request status: ${maintenanceRequestMessagable.status}")
                "-"
            }
        }
        itemView.findViewById<TextView>(R.id.messagableMaintenanceRequestInfoText).text =
            itemView.context.getString(
                R.string.messagable_maintenance_request_card_info,
                status
            )

        // Update summary
        itemView.findViewById<TextView>(R.id.messagableMaintenanceRequestSummaryText).text =
            maintenanceRequestMessagable.summary

        // Update category
        val category = maintenanceRequestMessagable.category
        itemView.findViewById<TextView>(R.id.messagableMaintenanceRequestCategoryText).apply {
            // Visibility is set before the text, so a null or empty category leaves the view
            // hidden rather than showing a blank line.
            setVisible(!category.isNullOrEmpty())
            text = category
        }

        // Update resident required
        itemView.findViewById<TextView>(R.id.messagableMaintenanceRequestResidentRequiredText).text =

            if (maintenanceRequestMessagable.residentRequired) {
                // When residentRequired is true, the line shows scheduleInfo inside the
                // availability string; otherwise it shows the name of the current building taken
                // from the Application instance.
                itemView.context.getString(
                    R.string.messagable_maintenance_request_resident_availability,
                    maintenanceRequestMessagable.scheduleInfo
                )
            } else {
                Application.getInstance().getCurrentBuilding().name
            }
    }
}
