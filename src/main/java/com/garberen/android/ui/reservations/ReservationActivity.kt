/*
 * Shows a week calendar of one reservable space's reservations and lets the current user book a
 * slot by tapping an empty hour. onCreate reads the space from the intent, fetches its
 * reservations, and only then inflates and wires the WeekView, which pulls events month by month
 * through onMonthChange. Tapping an open hour shows a time picker. Its confirm button builds a
 * Reservation, checks it against the fetched list, and either creates it directly or first opens a
 * payment sheet whose selection creates it.
 */
package com.garberen.android.ui.reservations

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.RectF
import android.os.Bundle
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import com.alamkanak.weekview.DateTimeInterpreter
import com.alamkanak.weekview.MonthLoader
import com.alamkanak.weekview.WeekView
import com.alamkanak.weekview.WeekViewEvent
import com.garberen.android.AppPreferences
import com.garberen.android.Application
import com.garberen.android.api.reservation.CreateOvernightReservationRequest
import com.garberen.android.api.reservation.ReservationFetchRequest
import com.garberen.android.model.PurchaseOption
import com.garberen.android.model.ReservableSpace
import com.garberen.android.model.Reservation
import com.garberen.android.ui.purchase.PurchaseOptionsArguments
import com.garberen.android.ui.purchase.PurchaseOptionsFragment
import com.garberen.android.ui.views.TimePickerFragment
import com.garberen.android.util.showToast
import com.niido.niidomd.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * The activity serves as the WeekView's month loader, click listeners and date/time label source,
 * so those callbacks read its reservableSpace and reservations fields directly.
 */
class ReservationActivity : AppCompatActivity(), WeekView.EmptyViewClickListener, WeekView.EventClickListener, DateTimeInterpreter, MonthLoader.MonthChangeListener {

    private lateinit var reservableSpace: ReservableSpace
    /**
     * Captured once when the activity is created and never refreshed; onMonthChange uses it as
     * "now" to hide past months.
     */
    private val calendar = Calendar.getInstance()

    /**
     * Lazy because a resource lookup needs the activity's context. It darkens the header color by
     * scaling its HSV value by 0.75, so a value of 0.8 becomes 0.6.
     */
    private val todayHeaderColor by lazy {
        val roughHeaderColor = ContextCompat.getColor(this, R.color.colorHeader)
        val hsv = FloatArray(3)
        Color.colorToHSV(roughHeaderColor, hsv)
        hsv[2] *= 0.75f
        Color.HSVToColor(hsv)
    }

    /**
     * Replaced once by the fetch callback before the week view exists, so rendering and validation
     * both read the fetched list.
     */
    private var reservations: List<Reservation> = emptyList()

    override
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_reservation)
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }

        // If the extra is absent the activity finishes and returns before anything reads the
        // lateinit field.
        reservableSpace = intent?.extras?.getSerializable(EXTRA_RESERVABLE_SPACE) as ReservableSpace? ?: run {
            finish()
            return
        }
        title = reservableSpace.name

        // The week view is inflated only inside this callback, so no calendar appears until
        // reservations have arrived.
        ReservationFetchRequest.fetchReservations(reservableSpace, findViewById<CoordinatorLayout>(R.id.parentLayout)) { reservations ->
            this.reservations = reservations
            setupWeekView()
        }

        (supportFragmentManager.findFragmentByTag(FRAG_TAG_RESERVATION_PAYMENT) as? PurchaseOptionsFragment)?.run {
            // A payment fragment restored after recreation is removed. Its selectionCallback is
            // assigned in code rather than through its arguments, so a restored copy would not
            // carry it.
            this@ReservationActivity.supportFragmentManager.beginTransaction().remove(this).commit()
        }
    }

    override
    fun onResume() {
        super.onResume()
        // Runs on every resume, not just on first creation, so returning to the screen is tracked
        // again.
        Application.trackScreen("Reservable Spaces Calendar")
    }

    private fun setupWeekView() {
        (getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(R.layout.week_view_layout, findViewById<CoordinatorLayout>(R.id.parentLayout), true)

        // The WeekView is looked up inside the layout just inflated into parentLayout.
        findViewById<CoordinatorLayout>(R.id.parentLayout).findViewById<WeekView>(R.id.week_view).run {
            // Set listeners for weekview
            setMonthChangeListener(this@ReservationActivity)
            setOnEventClickListener(this@ReservationActivity)
            setEmptyViewClickListener(this@ReservationActivity)
            setDateTimeInterpreter(this@ReservationActivity)

            // Settings
            setXScrollingSpeed(0.7f)
            // Scrolls the initial view to the space's opening hour.
            goToHour(reservableSpace.startHour.toDouble())
            setTodayHeaderTextColor(todayHeaderColor)
        }

        showFirstTimeHelp()
    }

    override
    fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        // Up finishes this activity rather than navigating to a declared parent.
        android.R.id.home -> {
            finish()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    /////////////////////////////////////////////
    // Snackbar for first time help

    private class NoOpClickListener : View.OnClickListener {
        /**
         * Snackbar dismisses itself when its action is clicked, so this empty listener only gives
         * the indefinite snackbar an OK button to close it.
         */
        override fun onClick(v: View?) {}
    }

    private fun showFirstTimeHelp() {
        // The page is marked visited before the snackbar is shown, so the help appears at most
        // once, even if it is never dismissed.
        if (!AppPreferences.isPageVisited("ReservationActivity")) {
            AppPreferences.markPageVisited("ReservationActivity")
            Snackbar.make(findViewById<CoordinatorLayout>(R.id.parentLayout), R.string.reservation_first_time_help, Snackbar.LENGTH_INDEFINITE)
                .setAction(android.R.string.ok, NoOpClickListener())
                .show()
        }
    }

    /////////////////////////////////////////////
    // WeekView methods

    override
    /**
     * WeekView passes a 1-based month, hence month - 1 against the 0-based Calendar.MONTH. If now
     * is month index 2 of the current year, a request for month 2 gives 1 < 2 and returns empty,
     * while month 3 proceeds.
     */
    fun onMonthChange(year: Int, month: Int): List<WeekViewEvent> {
        if (year < calendar[Calendar.YEAR] || year == calendar[Calendar.YEAR] && month - 1 < calendar[Calendar.MONTH]) {
            return mutableListOf()
        }

        val grayLighterColor = ContextCompat.getColor(this, R.color.event_gray_background)
        val headerColor = ContextCompat.getColor(this, R.color.colorHeader)

        return mutableListOf<WeekViewEvent>().apply {
            for (reservation in reservations) {
                // A reservation is shown when its start year and end month match the requested
                // month. Every event gets id 0.
                if (reservation.startsAt[Calendar.YEAR] == year && reservation.endsAt[Calendar.MONTH] == month - 1) {
                    WeekViewEvent(0, "", reservation.startsAt, reservation.endsAt).apply {
                        // Times render like "2:30PM", lowercased to "2:30pm" for the title.
                        val format = SimpleDateFormat("h:mma", Locale.US)
                        val start = format.format(reservation.startsAt.time).toLowerCase()
                        val end = format.format(reservation.endsAt.time).toLowerCase()
                        setName(getString(R.string.formatted_reservation_event_title, start, end))

                        val reservationUserId = reservation.userId
                        val userId = Application.getInstance().currentUser.id
                        // The current user's reservations use the header color and everyone else's
                        // use gray.
                        if (reservationUserId == userId) {
                            setColor(headerColor)
                        } else {
                            setColor(grayLighterColor)
                        }
                    }.also { add(it) }
                }
            }
        }
    }

    override
    fun onEmptyViewClicked(time: Calendar) {
        val hour = time[Calendar.HOUR_OF_DAY]
        // With startHour 8 and endHour 20, taps at hours 8 through 20 open the picker and a tap at
        // 21 shows the closed toast.
        if (hour >= reservableSpace.startHour && hour < reservableSpace.endHour + 1) {
            // fragmentManager is the platform manager, separate from the supportFragmentManager used
            // for the payment fragment.
            with(fragmentManager.beginTransaction()) {
                // An existing "dialog" fragment is removed in the same transaction that show later
                // receives with the same tag, so only one picker is shown.
                val previous = fragmentManager.findFragmentByTag("dialog")

                // Remove the previous dialog if it exists.
                previous?.also {
                    remove(it)
                }

                addToBackStack(null)

                // Receives the tapped hour, the next hour, and the opening bounds, with endHour +
                // 1 as in the tap check above.
                TimePickerFragment.newInstance(hour, hour + 1, reservableSpace.startHour, reservableSpace.endHour+1).also {
                    it.setButtonText("Reserve")
                    it.setOnConfirmClickListener(
                        View.OnClickListener { _ ->
                            val start = time.clone() as Calendar
                            val end = time.clone() as Calendar
                            // The clones keep the tapped day and replace only the hour and minute.
                            // The picker stays open when validation fails, so the user can adjust
                            // the times.
                            start.set(Calendar.HOUR_OF_DAY, it.getStartHour())
                            start.set(Calendar.MINUTE, it.getStartMinute())
                            end.set(Calendar.HOUR_OF_DAY, it.getEndHour())
                            end.set(Calendar.MINUTE, it.getEndMinute())
                            val newReservation = Reservation(reservableSpace, Application.getInstance().currentUser.id, start, end)
                            if (isReservationValid(newReservation)) {
                                submitReservation(newReservation)
                                it.dismiss()
                            }
                        }
                    )
                }.show(this, "dialog")
            }
        } else {
            Toast.makeText(this, "${reservableSpace.name} is closed at this hour.", Toast.LENGTH_LONG).show()
        }
    }

    override
    /**
     * Taps on existing reservations do nothing.
     */
    fun onEventClick(event: WeekViewEvent, eventRect: RectF) {}

    override
    fun interpretDate(date: Calendar): String {
        // The day header is the abbreviated weekday followed by the unpadded month/day.
        val sdf = SimpleDateFormat("E M/d", Locale.US)
        return sdf.format(date.time)
    }

    override
    fun interpretTime(hour: Int): String {
        // Twelve-hour labels without am/pm: 0 and 12 become 12, and 13 becomes "01".
        val hr = if (hour % 12 == 0) 12 else hour % 12
        return String.format(Locale.US, "%02d:00", hr)
    }

    /////////////////////////////////////////////
    // submit reservation methods

    private fun isReservationValid(reservation: Reservation): Boolean {
        // Every check runs and shows its own toast instead of stopping at the first failure, so
        // several toasts can queue for one attempt.
        var isValid = true
        val startsAt = reservation.startsAt
        val endsAt = reservation.endsAt
        // These are asserted non-null, so a Reservation without them throws here.
        val startHour = reservation.startHour!!
        val endHour = reservation.endHour!!
        val resHours = endHour - startHour

        if (endsAt.timeInMillis < startsAt.timeInMillis) {
            Toast.makeText(this, "end time is before start time", Toast.LENGTH_SHORT).show()
            isValid = false
        }

        val maxReservationTime = reservableSpace.maxReservationTime
        if (maxReservationTime != null && resHours > maxReservationTime) {
            Toast.makeText(this, "reservation too long", Toast.LENGTH_SHORT).show()
            isValid = false
        }
        // Fails when the current moment is later than the chosen start.
        if (Calendar.getInstance().compareTo(startsAt) > 0) {
            Toast.makeText(this, "start time is in the past", Toast.LENGTH_SHORT).show()
            isValid = false
        }
        // Only reservations starting on the same calendar day as the new one are compared.
        for (r in reservations) {
            if (r.startsAt[Calendar.YEAR] == startsAt[Calendar.YEAR]
                && r.startsAt[Calendar.MONTH] == startsAt[Calendar.MONTH]
                && r.startsAt[Calendar.DATE] == startsAt[Calendar.DATE]) {
                if (r.userId == reservation.userId) {
                    Toast.makeText(this, "you can't create more than one a day", Toast.LENGTH_SHORT).show()
                    isValid = false
                } else {
                    // With another user's booking from hour 10 to 12, a new 12 to 14 booking
                    // passes because it starts at or after 12, while 11 to 13 fails as an overlap.
                    val otherStartHour = r.startHour!!
                    val otherEndHour = r.endHour!!
                    // Only a reservation lying entirely before or entirely after the other one is allowed
                    if (!(startHour <= otherStartHour && endHour <= otherStartHour
                        || startHour >= otherEndHour && endHour >= otherEndHour)) {
                        Toast.makeText(this, "you cannot overlap other reservations", Toast.LENGTH_SHORT).show()
                        isValid = false
                    }
                }
            }
        }
        return isValid
    }

    private fun submitReservation(reservation: Reservation) {
        // The payment sheet appears only when the space is both client-only and payment-required.
        // Otherwise the reservation is created without a purchase option.
        if (reservableSpace.mindbodyClientOnly && reservableSpace.paymentRequired) {
            showPaymentFragment(reservation)
        } else {
            createReservation(reservation)
        }
    }

    private fun showPaymentFragment(reservation: Reservation) {
        val dayFormat = SimpleDateFormat("EEEE MMM d")
        val timeFormat = SimpleDateFormat("h:mma")
        // Built from default-locale formats, giving the full weekday, short month and day, then
        // the start and end times.
        val timeDisplay = "${dayFormat.format(reservation.startsAt.time)}, ${timeFormat.format(reservation.startsAt.time)} - ${timeFormat.format(reservation.endsAt.time)}"

        val purchaseOptions = reservableSpace.purchaseOptions.orEmpty()
        val reservationName = reservableSpace.name
        val paymentMethod = reservableSpace.paymentMethod

        val args = PurchaseOptionsArguments(
            purchaseOptions,
            "Reservation Payment",
            R.string.purchase_options_price_display_reservation,
            reservationName,
            timeDisplay,
            null,
            paymentMethod,
            R.string.bs_payment_button_reserve
            )
        // Choosing an option creates the reservation with it. The sheet is added over parentLayout
        // under the tag onCreate and createReservation look up, and goes on the back stack so Back
        // closes it.
        with(PurchaseOptionsFragment.newInstance(args)) {
            selectionCallback = { purchaseOption ->
                createReservation(reservation, purchaseOption)
            }
            this@ReservationActivity.supportFragmentManager.beginTransaction().add(R.id.parentLayout, this, FRAG_TAG_RESERVATION_PAYMENT).addToBackStack("reservation_payment").commit()
        }
    }

    /**
     * purchaseOption stays null unless it comes from the payment sheet. Success returns to the
     * home activity with a confirmation message. Failure shows the error and makes any open
     * payment sheet cancelable again.
     */
    private fun createReservation(reservation: Reservation, purchaseOption: PurchaseOption? = null) {
        CreateOvernightReservationRequest.createOvernightReservation(reservation,
            purchaseOption,
            success = {
                Application.openHomeActivity(this, R.string.msg_reservation_submitted)
            },
            failure = { code, message, request, errorJson ->
                showToast(message, R.string.error_submitting_reservation)
                (supportFragmentManager.findFragmentByTag(FRAG_TAG_RESERVATION_PAYMENT) as? PurchaseOptionsFragment)?.setPaymentSheetCancelable()
            }
        )
    }

    companion object {
        private const val EXTRA_RESERVABLE_SPACE = "extra_reservable_space"
        private const val FRAG_TAG_RESERVATION_PAYMENT = "FRAG_TAG_RESERVATION_PAYMENT"

        /**
         * Puts the space under the same key onCreate reads.
         */
        fun createIntent(context: Context, reservableSpace: ReservableSpace): Intent =
            Intent(context, ReservationActivity::class.java)
                .putExtra(EXTRA_RESERVABLE_SPACE, reservableSpace)
    }
}
