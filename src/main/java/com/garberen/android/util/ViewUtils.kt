/*
 * Kotlin extensions and helpers for views, the keyboard, menus, user messages, Retrofit error
 * bodies and calendar day ranges. Messages fall back to a network error string when no text is
 * given. The calendar helpers compare only year and day of year and ignore the time of day.
 */
package com.garberen.android.util

import android.content.Context
import android.support.annotation.StringRes
import android.support.design.widget.Snackbar
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.iterator
import com.garberen.android.api.MessageResponse
import com.niido.niidomd.R
import java.io.IOException
import java.util.ArrayList
import java.util.Calendar
import retrofit2.Response

fun ViewGroup.inflate(layoutRes: Int): View {
    return LayoutInflater.from(context).inflate(layoutRes, this, false)
}

fun View.setVisible(visible: Boolean) {
    // GONE, not INVISIBLE, so a hidden view also gives up its layout space.
    visibility = if (visible) View.VISIBLE else View.GONE
}

fun View.showKeyboard() {
    requestFocus()
    val manager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    manager.toggleSoftInputFromWindow(applicationWindowToken, InputMethodManager.SHOW_FORCED, 0)
}

fun View.hideKeyboard() {
    val manager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    manager.hideSoftInputFromWindow(windowToken, 0)
}

val EditText.trimmedText: String
    get() = text.toString().trim()

fun LinearLayout.getChildViews() = (0 until childCount).map(::getChildAt)

fun LinearLayout.findChildrenByTag(tag: Any) = getChildViews().filter { it.tag == tag }

/**
 * When no button is checked the id is -1, which the positive-id test turns into null.
 */
fun RadioGroup.getCheckedRadioButton() = checkedRadioButtonId.takeIf { it > 0 }?.let { findViewById<RadioButton>(it) }

fun TextView.setTextOrHide(text: String?) {
    this.text = text
    setVisible(!text.isNullOrEmpty())
}

fun Menu.setMenuItemsVisible(visible: Boolean) {
    for (item in this) {
        item.isVisible = visible
    }
}

/**
 * Only null and empty strings fall back; a blank string such as " " is kept.
 */
fun String?.orDefault(default: String) = if (this.isNullOrEmpty()) default else this

fun Context.showToast(message: String? = null,
                      @StringRes defaultRes: Int = R.string.network_error_message,
                      duration: Int = Toast.LENGTH_LONG) {
    val error = getString(defaultRes)
    Toast.makeText(this, message.orDefault(error), duration).apply { show() }
}

fun showSnackbar(view: View, message: String?, duration: Int = Snackbar.LENGTH_INDEFINITE): Snackbar {
    // Unlike showToast, a whitespace-only message also falls back to the network error string.
    return if (message.isNullOrBlank()) {
        Snackbar.make(view, R.string.network_error_message, duration).apply { show() }
    } else
        Snackbar.make(view, message!!, duration).apply { show() }
}

fun <T : Any> Response<T>.getErrorMessage(): String? {
    // Returns null when there is no error body or when converting it to a MessageResponse throws
    // IOException.
    val body = this.errorBody() ?: return null
    return try {
        MessageResponse.converter().convert(body)?.message
    } catch (e: IOException) {
        null
    }
}

// Every day from this one up to, but not including, the day of end
fun Calendar.daysUntil(end: Calendar): List<Calendar> {
    val endYear = end.get(Calendar.YEAR)
    val endDay = end.get(Calendar.DAY_OF_YEAR)
    val current = clone() as Calendar
    val days = ArrayList<Calendar>()
    // Example: starting on day 10 and ending on day 13 of one year yields days 10, 11 and 12, and
    // an end on or before the start yields an empty list. The year test lets the loop cross into
    // the next year, and each copy keeps this calendar's time of day.
    while (current.get(Calendar.YEAR) < endYear
            || current.get(Calendar.YEAR) == endYear && current.get(Calendar.DAY_OF_YEAR) < endDay) {
        days.add(current.clone() as Calendar)
        current.add(Calendar.DAY_OF_YEAR, 1)
    }
    return days
}

fun Calendar.daysThrough(end: Calendar): List<Calendar> {
    // Appends a copy of end itself, so an end on or before the start still gives a one-element
    // list.
    return daysUntil(end) + (end.clone() as Calendar)
}

fun Calendar.isSameDay(other: Calendar): Boolean {
    return get(Calendar.YEAR) == other.get(Calendar.YEAR) && get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR)
}
