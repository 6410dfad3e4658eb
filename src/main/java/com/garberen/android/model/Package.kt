package com.garberen.android.model

import com.garberen.android.util.Util
import java.util.Calendar
import org.json.JSONObject

/**
 * A package waiting for the resident, from the "packages" of users/current.json.
 */
class Package(packageJson: JSONObject) {
    val vendor: String = packageJson.getString("vendor")
    val description: String? = packageJson.optString("description", null)
    val arrivedAt: Calendar = Util.parseCalendarFromDatetimeString(packageJson.getString("arrived_at"))
}
