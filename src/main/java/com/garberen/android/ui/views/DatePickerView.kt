package com.garberen.android.ui.views

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.os.Parcelable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.niido.niidomd.R
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import org.threeten.bp.LocalDate

/**
 * A View which contains a label and a value representation of the picked date, and opens a
 * DatePickerDialog when clicked.
 */
class DatePickerView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /** The FragmentManager of the hosting Activity, resolved lazily. */
    private val fragmentManager by lazy {
        // Throws on first use when the View is hosted in a non-Activity context such as a wrapped
        // one.
        when (context) {
            is Activity -> context.fragmentManager
            else -> throw IllegalStateException(
                    "Context for this DatePickerView is not an Activity"
            )
        }
    }

    /** The date that's currently selected, or null if no date is selected. */
    var currentDate: LocalDate? = null
        /**
         * The setter also refreshes the shown text, so assigning null shows the unselected
         * placeholder.
         */
        private set(value) {
            field = value
            findViewById<TextView>(R.id.datePickerViewDateText).text = when {
                value == null -> context.getString(R.string.date_picker_view_unselected_date)
                else -> context.getString(
                        R.string.date_picker_view_formatted_date,
                        value.monthValue,
                        value.dayOfMonth,
                        value.year
                )
            }
        }

    /** The date-picker dialog shown by this View. */
    private val datePickerDialog: DatePickerDialog = DatePickerDialog.newInstance({ _, year, monthOfYear, dayOfMonth ->
        // monthOfYear is zero-indexed, so we have to add 1 for it to work correctly.
        currentDate = LocalDate.of(year, monthOfYear + 1, dayOfMonth)
    }).apply {
        // After closing, focus moves to the next view down; leaving focus here would reopen the
        // dialog on refocus.
        setOnDismissListener {
            val focusedView = focusSearch(View.FOCUS_DOWN)
            if (focusedView != null) focusedView.requestFocus()
        }
    }

    init {
        orientation = VERTICAL
        isClickable = true
        // Focusable in touch mode so tabbing into the field from a keyboard opens the picker.
        isFocusable = true
        isFocusableInTouchMode = true

        // Inflate and bind the XML layout for this View.
        val inflater = context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE)
                as LayoutInflater
        inflater.inflate(R.layout.view_date_picker, this)

        // Read the label from the XML attributes and hide it when it's blank.
        if (attrs != null) {
            val attrArray = context.obtainStyledAttributes(attrs, R.styleable.DatePickerView)
            val label = attrArray.getString(0)
            attrArray.recycle()

            findViewById<TextView>(R.id.datePickerViewLabel).text = label
            // The label's own text is checked after assigning, so a missing or blank attribute
            // hides it.
            findViewById<TextView>(R.id.datePickerViewLabel).visibility =
                    if (!findViewById<TextView>(R.id.datePickerViewLabel).text.isNullOrBlank()) View.VISIBLE
                    else View.GONE
        }
    }

    /**
     * Whenever this View GAINS focus, it'll open the DatePickerDialog.
     */
    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        // Opening on gained focus lets keyboard navigation trigger the picker, not just taps.
        if (gainFocus)
            showDatePickerDialog()
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
    }

    /**
     * Listeners are set here because the clickable part exists only after inflation in init.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        findViewById<RelativeLayout>(R.id.datePickerViewClickablePart).setOnClickListener {
            showDatePickerDialog()
        }
        // A long click clears the selected date.
        findViewById<RelativeLayout>(R.id.datePickerViewClickablePart).setOnLongClickListener {
            currentDate = null
            true
        }
    }

    /** Restores a previously saved date. */
    override fun onRestoreInstanceState(state: Parcelable?) {
        // States from other sources fall through unchanged, so the date is restored only from our
        // own saved state.
        if (state is DateSavedState) {
            super.onRestoreInstanceState(state.superState)
            currentDate = state.date
        } else {
            super.onRestoreInstanceState(state)
        }
    }

    /** Saves the currently selected date, if any. */
    override fun onSaveInstanceState(): Parcelable {
        // Wraps the parent state so the base View state is kept alongside the date.
        return super.onSaveInstanceState().let { superState ->
            DateSavedState(superState).apply {
                date = currentDate
            }
        }
    }

    /**
     * Shows the DatePickerDialog.
     */
    private fun showDatePickerDialog() {
        // Needs the hosting Activity; otherwise the lazy fragmentManager throws here.
        datePickerDialog.show(fragmentManager, "DatePickerView - DatePickerDialog")
    }

}
