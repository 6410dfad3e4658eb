/*
 * Lets the user book a multi-night stay in one reservable space: pick a first night and a checkout
 * day, then submit, sometimes through a payment sheet first. The space arrives in the intent extra
 * set by createIntent. onCreate builds the date pickers, starts loading existing reservations and
 * restores chosen dates after recreation. When reservations arrive, both pickers are rebuilt so
 * booked nights are disabled. Choosing a start date rebuilds the end picker, defaults the stay to
 * one night and limits the checkout days; only then can the end picker open. endDate holds the
 * last night stayed, one day before the checkout day shown, and submitReservation sends every
 * night from startDate through endDate.
 */
package com.garberen.android.ui.reservations

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.garberen.android.Application
import com.garberen.android.api.MessageResponse
import com.garberen.android.api.reservation.ReservationFetchRequest
import com.garberen.android.api.reservation.ReservationsApi
import com.garberen.android.model.PurchaseOption
import com.garberen.android.model.Reservation
import com.garberen.android.model.ReservableSpace
import com.garberen.android.ui.purchase.PurchaseOptionsArguments
import com.garberen.android.ui.purchase.PurchaseOptionsFragment
import com.garberen.android.util.TrackedActivity
import com.garberen.android.util.daysUntil
import com.garberen.android.util.daysThrough
import com.garberen.android.util.isSameDay
import com.garberen.android.util.setMenuItemsVisible
import com.niido.niidomd.R
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class OvernightReservationActivity : TrackedActivity() {

  companion object {
    /**
     * Shared by the start and end fields; showPaymentSheet uses its own shorter pattern without
     * the year.
     */
    private val DATE_FORMAT = SimpleDateFormat("MMM d, yyyy")

    /**
     * The space is stored as a Serializable extra under the key onCreate reads back; without it
     * the activity finishes at once.
     */
    fun createIntent(context: Context, reservableSpace: ReservableSpace): Intent {
      return Intent(context, OvernightReservationActivity::class.java).apply {
        putExtra("extra_reservable_space", reservableSpace)
      }
    }
  }

  private val screenTitle = "Reservable Spaces Overnight"
  override val screenName: String
    get() = screenTitle

  private val parentLayout by lazy { findViewById<ViewGroup>(R.id.overnightReservationCoordinatorLayout) }

  private val reservationsApi by lazy { ReservationsApi.getApi() }

  private lateinit var reservableSpace: ReservableSpace

  /**
   * Both listeners start from a Calendar for now and replace only year, month and day, so the time
   * of day is the moment of picking.
   */
  private val startDateListener = DatePickerDialog.OnDateSetListener { _, year, month, day ->
    val startDate = Calendar.getInstance().also { it.set(year, month, day) }
    applyStartDate(startDate)
  }
  private val endDateListener = DatePickerDialog.OnDateSetListener { _, year, month, day ->
    val endDate = Calendar.getInstance().also { it.set(year, month, day) }
    applyEndDate(endDate)
  }

  /**
   * Assigned in setupDatePickers before any click listener that shows them is installed.
   */
  private lateinit var startDatePickerDialog: DatePickerDialog
  private lateinit var endDatePickerDialog: DatePickerDialog

  /**
   * Both are null until chosen or restored. endDate is the last night, not the checkout day: a
   * checkout on the 12th is stored as the 11th.
   */
  private var startDate: Calendar? = null
  private var endDate: Calendar? = null

  /**
   * Gates for the picker clicks. A click clears its flag and a runnable posted 500 ms later sets
   * it again, so a fast double tap shows the dialog once. endPickerReady starts false and is set
   * only in applyStartDate, so the end picker cannot open before a start date exists.
   */
  private var startPickerReady: Boolean = false
  private var endPickerReady: Boolean = false

  private val startPickerRunnable = Runnable { startPickerReady = true }
  private val endPickerRunnable = Runnable { endPickerReady = true }

  /**
   * Existing reservations for this space; empty until the loadReservations callback replaces it.
   */
  private var reservations: List<Reservation> = emptyList()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_overnight_reservation)

    val reservableSpace = intent.extras?.getSerializable("extra_reservable_space") as ReservableSpace?
    if (reservableSpace == null) {
      finish()
      return
    }
    this.reservableSpace = reservableSpace

    findViewById<Toolbar>(R.id.basicToolbar).apply {
      setNavigationOnClickListener { onBackPressed() }
      inflateMenu(R.menu.activity_overnight_reservation)
      // Any menu item click goes to proceedToBooking; setBookingEnabled toggles the book item in
      // this same menu.
      setOnMenuItemClickListener { proceedToBooking(); true }
      title = reservableSpace.name
    }
    findViewById<TextView>(R.id.checkinHourText).text = reservableSpace.checkinHour
    findViewById<TextView>(R.id.checkoutHourText).text = reservableSpace.checkoutHour

    // At this point reservations is still empty, so no nights are disabled until loadReservations
    // calls setupDatePickers again.
    setupDatePickers()
    loadReservations()

    // Long.MIN_VALUE marks an unset date, matching what onSaveInstanceState writes for null. A
    // restored start does not rebuild the end picker here; the loadReservations callback does
    // that.
    if (savedInstanceState != null) {
      val savedStartDate = savedInstanceState.getLong("state_key_start_date", Long.MIN_VALUE)
      val savedEndDate = savedInstanceState.getLong("state_key_end_date", Long.MIN_VALUE)
      if (savedStartDate > Long.MIN_VALUE) {
        startDate = Calendar.getInstance().also { it.time = Date(savedStartDate) }
        updateStartDateText()
      }
      if (savedEndDate > Long.MIN_VALUE) {
        endDate = Calendar.getInstance().also { it.time = Date(savedEndDate) }
        updateEndDateText()
      }
    }
    setBookingEnabled(startDate != null && endDate != null)

    (supportFragmentManager.findFragmentByTag("FRAG_TAG_RESERVATION_PAYMENT") as? PurchaseOptionsFragment)?.apply {
      supportFragmentManager.beginTransaction().remove(this).commit()
    }
  }

  override fun onBackPressed() {
    super.onBackPressed()
    // Show the toolbar menu again once the payment sheet is off the back stack.
    if (supportFragmentManager.backStackEntryCount == 0) {
      findViewById<Toolbar>(R.id.basicToolbar).menu.setMenuItemsVisible(true)
    }
  }

  /**
   * Both dialogs open on today. The start picker allows today through one year ahead; the end
   * picker gets no range here and is limited later by applyStartDate.
   */
  private fun setupDatePickers() {
    val now = Calendar.getInstance()
    val year = now.get(Calendar.YEAR)
    val month = now.get(Calendar.MONTH)
    val day = now.get(Calendar.DAY_OF_MONTH)
    val nextYear = Calendar.getInstance().also { it.add(Calendar.YEAR, 1) }
    val headerColor = ContextCompat.getColor(this, R.color.colorHeader)

    startDatePickerDialog = DatePickerDialog.newInstance(startDateListener, year, month, day).apply {
      setTitle(this@OvernightReservationActivity.getString(R.string.overnight_reservation_dialog_title_start_date))
      version = DatePickerDialog.Version.VERSION_2
      isThemeDark = true
      accentColor = headerColor
      minDate = now
      maxDate = nextYear
    }
    // The text field and its calendar icon share one gate and one dialog, so either tap opens the
    // same picker once.
    findViewById<TextInputEditText>(R.id.startDateInput).setOnClickListener { view ->
      if (startPickerReady) {
        startPickerReady = false
        view.postDelayed(startPickerRunnable, 500)
        startDatePickerDialog.show(fragmentManager, "StartDatePicker")
      }
    }
    findViewById<ImageView>(R.id.startDateCalendarIcon).setOnClickListener { view ->
      if (startPickerReady) {
        startPickerReady = false
        view.postDelayed(startPickerRunnable, 500)
        startDatePickerDialog.show(fragmentManager, "StartDatePicker")
      }
    }

    endDatePickerDialog = DatePickerDialog.newInstance(endDateListener, year, month, day).apply {
      setTitle(this@OvernightReservationActivity.getString(R.string.overnight_reservation_dialog_title_end_date))
      version = DatePickerDialog.Version.VERSION_2
      isThemeDark = true
      accentColor = headerColor
    }
    findViewById<TextInputEditText>(R.id.endDateInput).setOnClickListener { view ->
      if (endPickerReady) {
        endPickerReady = false
        view.postDelayed(endPickerRunnable, 500)
        endDatePickerDialog.show(fragmentManager, "EndDatePicker")
      }
    }
    findViewById<ImageView>(R.id.endDateCalendarIcon).setOnClickListener { view ->
      if (endPickerReady) {
        endPickerReady = false
        view.postDelayed(endPickerRunnable, 500)
        endDatePickerDialog.show(fragmentManager, "EndDatePicker")
      }
    }

    val userId = Application.getInstance().currentUser.id
    // Everyone's reservations are highlighted and disabled as start nights, so no stay starts on a
    // booked night; the end picker disables the current user's own nights.
    val reservedDays = reservations.flatMap { r ->
      r.startsAt.daysUntil(r.endsAt)
    }.toTypedArray()
    startDatePickerDialog.setHighlightedDays(reservedDays)
    val ownReservationDays = reservations.filter { r ->
      r.userId == userId
    }.flatMap { r ->
      r.startsAt.daysUntil(r.endsAt)
    }.toTypedArray()
    startDatePickerDialog.setDisabledDays(reservedDays)
    endDatePickerDialog.setDisabledDays(ownReservationDays)
    // endPickerReady is left as it was, so after a rebuild the end picker stays closed until
    // applyStartDate runs.
    startPickerReady = true
  }

  /**
   * Rebuilds only the end dialog and its click listeners, so each new start date works on a fresh
   * dialog. Here the user's own nights are collected with daysThrough, where setupDatePickers uses
   * daysUntil.
   */
  private fun setupEndDatePicker() {
    val now = Calendar.getInstance()
    val year = now.get(Calendar.YEAR)
    val month = now.get(Calendar.MONTH)
    val day = now.get(Calendar.DAY_OF_MONTH)
    val nextYear = Calendar.getInstance().also { it.add(Calendar.YEAR, 1) }
    val headerColor = ContextCompat.getColor(this, R.color.colorHeader)

    endDatePickerDialog = DatePickerDialog.newInstance(endDateListener, year, month, day).apply {
      setTitle(this@OvernightReservationActivity.getString(R.string.overnight_reservation_dialog_title_end_date))
      version = DatePickerDialog.Version.VERSION_2
      isThemeDark = true
      accentColor = headerColor
    }
    findViewById<TextInputEditText>(R.id.endDateInput).setOnClickListener { view ->
      if (endPickerReady) {
        endPickerReady = false
        view.postDelayed(endPickerRunnable, 500)
        endDatePickerDialog.show(fragmentManager, "EndDatePicker")
      }
    }
    findViewById<ImageView>(R.id.endDateCalendarIcon).setOnClickListener { view ->
      if (endPickerReady) {
        endPickerReady = false
        view.postDelayed(endPickerRunnable, 500)
        endDatePickerDialog.show(fragmentManager, "EndDatePicker")
      }
    }

    val userId = Application.getInstance().currentUser.id
    endDatePickerDialog.setDisabledDays(reservations.filter { r ->
      r.userId == userId
    }.flatMap { r ->
      r.startsAt.daysThrough(r.endsAt)
    }.toTypedArray())
  }

  /**
   * Dates are saved as epoch millis, with Long.MIN_VALUE for null, the value onCreate checks.
   */
  override fun onSaveInstanceState(outState: Bundle) {
    outState.apply {
      putLong("state_key_start_date", startDate?.timeInMillis ?: Long.MIN_VALUE)
      putLong("state_key_end_date", endDate?.timeInMillis ?: Long.MIN_VALUE)
    }
    super.onSaveInstanceState(outState)
  }

  private fun loadReservations() {
    ReservationFetchRequest.fetchReservations(reservableSpace, parentLayout) {
      reservations = it
      // Rebuilds both pickers once reservations arrive; the first setup in onCreate ran with an
      // empty list. A start already chosen, or restored after rotation, is applied again so the
      // end picker gets its limits and opens; the chosen end is kept.
      setupDatePickers()
      // endDate is captured before applyStartDate resets it to a one-night stay, then written back
      // so the user's choice survives the reload.
      val chosenEndDate = endDate
      startDate?.let { applyStartDate(it) }
      chosenEndDate?.let { endDate = it; updateEndDateText() }
    }
  }

  /**
   * Order matters: the end dialog is rebuilt first, so the initial date, disabled days and
   * selectable days set below land on the new dialog.
   */
  private fun applyStartDate(startDate: Calendar) {
    setupEndDatePicker()
    this.startDate = startDate
    updateStartDateText()
    // Default to a single night.
    this.endDate = startDate.clone() as Calendar
    updateEndDateText()

    // Set the initial date for the end date picker to the day after the start date.
    val nextDay = (startDate.clone() as Calendar).also { it.add(Calendar.DAY_OF_MONTH, 1) }
    endDatePickerDialog.initialize(
        endDateListener,
        nextDay[Calendar.YEAR],
        nextDay[Calendar.MONTH],
        nextDay[Calendar.DAY_OF_MONTH]
    )
    // The start night itself cannot be picked as the checkout day.
    endDatePickerDialog.setDisabledDays(arrayOf(startDate))

    // Offer checkout days up to the maximum stay, stopping at the next reservation.
    val selectableDays = arrayListOf<Calendar>()
    val selectableDay = nextDay.clone() as Calendar
    // Example: a start on the 10th with maxNights 3 offers the 11th, 12th and 13th. If a
    // reservation starts on the 12th, the loop adds the 12th and then breaks, so checkout may fall
    // on that reservation's first night but not past it. A maxNights below 1 leaves the list
    // empty.
    for (i in 1..reservableSpace.maxNights) {
      val nextReservation = reservations.firstOrNull { r -> r.startsAt.isSameDay(selectableDay) }
      selectableDays.add((selectableDay.clone() as Calendar))
      selectableDay.add(Calendar.DAY_OF_YEAR, 1)
      if (nextReservation != null) break
    }
    endDatePickerDialog.selectableDays = selectableDays.toTypedArray()
    // The end picker can open from now on, and booking is allowed because endDate already holds
    // the one-night default.
    endPickerReady = true
    setBookingEnabled(true)
  }

  /**
   * The picked day is the checkout day; one day is subtracted to store the last night. The
   * listener's Calendar is changed in place and kept.
   */
  private fun applyEndDate(endDate: Calendar) {
    endDate.add(Calendar.DAY_OF_YEAR, -1)
    this.endDate = endDate
    updateEndDateText()
    setBookingEnabled(true)
  }

  private fun updateStartDateText() {
    findViewById<TextInputEditText>(R.id.startDateInput).setText(
        DATE_FORMAT.format(startDate?.time)
    )
  }

  private fun updateEndDateText() {
    // Adds the day back so the field shows the checkout day. Requires endDate to be set; every
    // caller sets it before calling.
    val displayedEndDate = (endDate?.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, 1) }
    findViewById<TextInputEditText>(R.id.endDateInput).setText(
        DATE_FORMAT.format(displayedEndDate.time)
    )
  }

  private fun setBookingEnabled(enabled: Boolean) {
    findViewById<Toolbar>(R.id.basicToolbar).menu.findItem(R.id.menuItemBookReservation)
        .apply {
          isEnabled = enabled
        }
  }

  /**
   * The payment sheet is used only when both mindbodyClientOnly and paymentRequired are true;
   * otherwise the reservation is sent with no purchase option.
   */
  private fun proceedToBooking() {
    when {
      reservableSpace.mindbodyClientOnly && reservableSpace.paymentRequired -> showPaymentSheet()
      else -> submitReservation()
    }
  }

  /**
   * Does nothing unless both dates are set. The range shows the start and the checkout day,
   * endDate plus one, so nights of the 10th and 11th read as the 10th to the 12th.
   */
  private fun showPaymentSheet() {
    startDate?.let { sd -> endDate?.let { ed ->
      val dateFormat = SimpleDateFormat("MMM d")
      val dateStr = "${dateFormat.format(sd.time)} - ${dateFormat.format((ed.clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, 1) }.time)}"
      val purchaseOptions = reservableSpace.purchaseOptions.orEmpty()
      val title = reservableSpace.name
      val paymentMethod = reservableSpace.paymentMethod
      PurchaseOptionsFragment.newInstance(
          PurchaseOptionsArguments(purchaseOptions, "Reservation Payment",
              R.string.purchase_options_price_display_reservation, title, dateStr, null,
              paymentMethod,
              R.string.bs_payment_button_reserve)
      ).apply {
        // Choosing an option submits the reservation with that option's id.
        selectionCallback = { purchaseOption ->
          submitReservation(purchaseOption)
        }
        // The sheet goes on the back stack, so back removes it and onBackPressed shows the menu
        // again once the stack is empty.
        supportFragmentManager.beginTransaction()
            .add(R.id.overnightReservationContent, this, "FRAG_TAG_RESERVATION_PAYMENT")
            .addToBackStack("reservation_payment")
            .commit()
        // Hide the toolbar menu while the payment sheet is shown.
        findViewById<Toolbar>(R.id.basicToolbar)
            .menu.setMenuItemsVisible(false)
      }
    } }
  }

  /**
   * Builds one Date per night, looping while the day is before or equal to endDate: a start of the
   * 10th with endDate the 11th yields the 10th and 11th. Booking stays disabled while the request
   * is in flight and is enabled again in both callbacks.
   */
  private fun submitReservation(purchaseOption: PurchaseOption? = null) {
    startDate?.let { sd -> endDate?.let { ed ->
      setBookingEnabled(false)
      val startCal = (sd.clone() as Calendar)
      val startDates = arrayListOf<Date>()
      while (startCal.time.before(ed.time) || startCal.time == ed.time) {
        startDates.add(startCal.time)
        startCal.add(Calendar.DAY_OF_MONTH, 1)
      }
      val overnight = ReservationsApi.OvernightReservation(reservableSpace.id, startDates, purchaseOption?.id)
      val toSend = ReservationsApi.OvernightReservationRequest(overnight)
      reservationsApi.createOvernightReservation(toSend).enqueue(object : Callback<ResponseBody> {
        // The payment sheet, if shown, is found by the tag used when it was added.
        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
          setBookingEnabled(true)
          t.printStackTrace()
          Toast.makeText(this@OvernightReservationActivity, R.string.network_error_text, Toast.LENGTH_SHORT).show()
          (supportFragmentManager.findFragmentByTag("FRAG_TAG_RESERVATION_PAYMENT") as? PurchaseOptionsFragment)?.apply {
            setPaymentSheetCancelable()
          }
        }

        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
          setBookingEnabled(true)
          // A null body gives a null messageResponse and counts as failure; success needs both an
          // HTTP success code and success == true in the parsed body.
          val messageResponse = response.body()?.let { MessageResponse.converter().convert(it) }
          if (response.isSuccessful && messageResponse?.success == true) {
            setResult(Activity.RESULT_OK)
            finish()
            Toast.makeText(this@OvernightReservationActivity, R.string.overnight_reservation_message_reservation_success, Toast.LENGTH_SHORT).show()
          } else {
            // The server's message is preferred; without one the generic network error text is
            // shown.
            val message = messageResponse?.message ?: getString(R.string.network_error_text)
            Toast.makeText(this@OvernightReservationActivity, message, Toast.LENGTH_SHORT).show()
          }
        }
      })
    } }
  }
}
