package com.garberen.android.model

import com.garberen.android.util.Util
import java.util.Calendar
import org.json.JSONObject

/**
 * A rentable item the resident has checked out, from the "user_rentables" of users/current.json.
 */
class UserRentable(userRentableJson: JSONObject) {
    val name: String = userRentableJson.getString("name")
    val label: String = userRentableJson.optString("label", "")
    val checkedOutAt: Calendar = Util.parseCalendarFromDatetimeString(userRentableJson.getString("checked_out_at"))
}
