/*
 * Builds the dialog from the four hours that newInstance stores in its arguments, then fills two
 * hour pickers and two half-hour minute pickers once the view exists. The button text and confirm
 * listener are kept in fields and only read in onViewCreated, so they take effect only if set
 * before the view is created. The getters read the pickers through the fragment's view, so they
 * give values only while that view exists, as inside the confirm listener.
 */
package com.garberen.android.ui.views

import android.app.DialogFragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.NumberPicker
import com.niido.niidomd.R

/**
 * A dialog to pick a start and an end time: hours between the given bounds, minutes on the hour
 * or the half hour. The confirm button leaves dismissing to its listener, so the dialog stays
 * open when the listener refuses the times.
 */
class TimePickerFragment : DialogFragment() {

    companion object {
        private const val ARG_START_HOUR = "ARG_START_HOUR"
        private const val ARG_END_HOUR = "ARG_END_HOUR"
        private const val ARG_MIN_HOUR = "ARG_MIN_HOUR"
        private const val ARG_MAX_HOUR = "ARG_MAX_HOUR"

        /**
         * The start and end hours become the pickers' first values, and minHour and maxHour bound
         * both hour pickers alike.
         */
        fun newInstance(startHour: Int, endHour: Int, minHour: Int, maxHour: Int): TimePickerFragment {
            return TimePickerFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_START_HOUR, startHour)
                    putInt(ARG_END_HOUR, endHour)
                    putInt(ARG_MIN_HOUR, minHour)
                    putInt(ARG_MAX_HOUR, maxHour)
                }
            }
        }
    }

    private var buttonText: String? = null
    private var onConfirmClickListener: View.OnClickListener? = null

    fun setButtonText(buttonText: String) {
        this.buttonText = buttonText
    }

    fun setOnConfirmClickListener(listener: View.OnClickListener) {
        onConfirmClickListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_time_picker, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = arguments
        // Both hour pickers take the same bounds from the arguments; only their first values
        // differ.
        setUpHourPicker(view.findViewById(R.id.timePickerStartHour), args.getInt(ARG_START_HOUR), args)
        setUpHourPicker(view.findViewById(R.id.timePickerEndHour), args.getInt(ARG_END_HOUR), args)
        setUpMinutePicker(view.findViewById(R.id.timePickerStartMinute))
        setUpMinutePicker(view.findViewById(R.id.timePickerEndMinute))
        view.findViewById<Button>(R.id.timePickerConfirmButton).apply {
            buttonText?.let { text = it }
            // The button does not dismiss the dialog itself, so whatever listener was set before
            // this point alone decides when it closes.
            setOnClickListener(onConfirmClickListener)
        }
    }

    private fun setUpHourPicker(picker: NumberPicker, hour: Int, args: Bundle) {
        picker.minValue = args.getInt(ARG_MIN_HOUR)
        picker.maxValue = args.getInt(ARG_MAX_HOUR)
        picker.value = hour
        // Pads hours to two digits, so 9 shows as "09".
        picker.setFormatter { String.format("%02d", it) }
    }

    private fun setUpMinutePicker(picker: NumberPicker) {
        // Values 0 and 1 stand for :00 and :30
        picker.minValue = 0
        picker.maxValue = 1
        // NumberPicker needs at least maxValue - minValue + 1 = 2 displayed values, one for each
        // index.
        picker.displayedValues = arrayOf("00", "30")
    }

    fun getStartHour(): Int = view.findViewById<NumberPicker>(R.id.timePickerStartHour).value

    /**
     * The picker holds an index, not minutes: index 1 times 30 gives 30, index 0 gives 0.
     */
    fun getStartMinute(): Int = view.findViewById<NumberPicker>(R.id.timePickerStartMinute).value * 30

    fun getEndHour(): Int = view.findViewById<NumberPicker>(R.id.timePickerEndHour).value

    /**
     * The same index-to-minutes mapping as getStartMinute.
     */
    fun getEndMinute(): Int = view.findViewById<NumberPicker>(R.id.timePickerEndMinute).value * 30
}
