package com.garberen.android.util

import com.garberen.android.Application
import com.niido.niidomd.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Reads the server's timestamps and formats them for the My Unit cards.
 */
object Util {
    @JvmStatic
    fun parseCalendarFromDatetimeString(datetime: String): Calendar =
        Calendar.getInstance().apply { time = Application.getServerDateFormat().parse(datetime) }

    /**
     * Null for an absent or empty timestamp.
     */
    @JvmStatic
    fun parseOptionalCalendar(datetime: String?): Calendar? =
        if (datetime.isNullOrEmpty()) null else parseCalendarFromDatetimeString(datetime)

    /**
     * A day and time such as "Mar 4, 10:00 AM".
     */
    @JvmStatic
    fun formatDate(calendar: Calendar): String = format("MMM d, h:mm a", calendar)

    /**
     * A day such as "Mon, Mar 4, 2019".
     */
    @JvmStatic
    fun calendarToMyUnitTimestamp(calendar: Calendar): String = format("EEE, MMM d, yyyy", calendar)

    /**
     * The nights of a stay, such as "Mar 4 - Mar 6".
     */
    @JvmStatic
    fun formatStartAndEnd(start: Calendar, end: Calendar): String = format("MMM d", start) + " - " + format("MMM d", end)

    /**
     * The start of a booking, such as "Mon, Mar 4 at 10:00 AM".
     */
    @JvmStatic
    fun formatStart(start: Calendar): String = format("EEE, MMM d 'at' h:mm a", start)

    @JvmStatic
    fun formatCheckedOutAt(checkedOutAt: Calendar): String =
        Application.getContext().getString(R.string.formatted_checked_out_at, format("MMM d", checkedOutAt))

    private fun format(pattern: String, calendar: Calendar): String = SimpleDateFormat(pattern, Locale.US).format(calendar.time)
}
