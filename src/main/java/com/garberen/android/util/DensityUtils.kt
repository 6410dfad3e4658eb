package com.garberen.android.util

import android.content.Context
import android.text.Html
import android.util.TypedValue
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

object DensityUtils {
    @JvmStatic
    fun dpToPx(context: Context, dp: Int): Int =
        Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics))

    /**
     * A date such as "Mar 4, 2019".
     */
    @JvmStatic
    fun formatDate(calendar: Calendar): String = SimpleDateFormat("MMM d, yyyy", Locale.US).format(calendar.time)

    /**
     * HTML content shown inline in a text view, without the trailing blank lines of its last
     * paragraph.
     */
    @JvmStatic
    fun formatInline(html: CharSequence): CharSequence = Html.fromHtml(html.toString()).trimEnd()
}
