/*
 * Hosts the event screens for one calendar, stacking fragments in one container and driving them
 * from a shared EventCalendarViewModel. onCreate reads the calendar id, plus an optional event id
 * from a message intent. observeViewModel then wires the loading, error and RSVP events, and on
 * each calendar emission either opens one event directly or adds the weekly or plain list. Clicks
 * and payment flows push further fragments under fixed tags and back stack names, which other
 * methods look up to pop or adjust them, so those strings must stay in step.
 */
package com.garberen.android.ui.events

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.FragmentManager
import android.view.View
import com.garberen.android.model.Event
import com.garberen.android.model.EventCalendar
import com.garberen.android.model.GuestOption
import com.garberen.android.messagable.EventMessagable
import com.garberen.android.ui.purchase.PurchaseOptionsArguments
import com.garberen.android.ui.purchase.PurchaseOptionsFragment
import com.garberen.android.util.CrashReporter
import com.garberen.android.util.TrackedActivity
import com.garberen.android.util.showToast
import com.niido.niidomd.R
import kotlinx.android.synthetic.main.activity_events.*

class EventsActivity : TrackedActivity(), OnEventClickListener {
    override val shouldTrackScreen = false
    override val screenName: String = ""

    // Obtained through ViewModelProviders, so the same instance and its stored calendar outlive
    // recreation, and a reload with the same id skips the request.
    private val viewModel: EventCalendarViewModel by lazy { ViewModelProviders.of(this).get(EventCalendarViewModel::class.java) }

    // Set in onCreate before any observer can read it; showEventScreen passes it on to the details
    // fragment.
    private lateinit var eventCalendarId: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_events)

        // The as? cast treats a non-String extra as missing. In that case the problem is logged,
        // the activity finishes, and onCreate returns before any observer is set up.
        eventCalendarId = intent?.extras?.get(EXTRA_EVENT_CALENDAR_ID) as? String
            ?: run { CrashReporter.logMessage("${javaClass.simpleName} started with invalid or missing extra $EXTRA_EVENT_CALENDAR_ID").also { finish() }; return }
        val eventId = intent?.extras?.getString(EXTRA_EVENT_ID)
        // A payment screen restored after recreation has lost its RSVP callback, so it is popped,
        // as the reservation screens drop theirs, and the event screen below it stays.
        supportFragmentManager.findFragmentByTag("FRAG_TAG_EVENT_PAYMENT")?.also {
            supportFragmentManager.popBackStack("event_payment", FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
        observeViewModel(eventCalendarId, eventId)
    }

    private fun observeViewModel(eventCalendarId: String, eventId: String?) {
        // A null value counts as not loading and hides the spinner.
        viewModel.loading.observe(this, Observer { isLoading: Boolean? ->
            eventsLoading.visibility = if (isLoading == true) View.VISIBLE else View.GONE
        })

        // After an error, the payment sheet, if it is showing, is made cancelable again.
        viewModel.errorMessage.observe(this, Observer { errorMessage ->
            showToast(errorMessage)
            (supportFragmentManager.findFragmentByTag("FRAG_TAG_EVENT_PAYMENT") as? PurchaseOptionsFragment)?.setPaymentSheetCancelable()
        })

        viewModel.rsvpRemoved.observe(this, Observer {
            // remove the payment fragment if it is showing
            supportFragmentManager.findFragmentByTag("FRAG_TAG_EVENT_PAYMENT")?.also {
                // Popped with its "event_payment" back stack entry, so Back goes on from the event.
                supportFragmentManager.popBackStack("event_payment", FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }
        })

        viewModel.loadCalendar(eventCalendarId).observe(this, Observer { eventCalendar: EventCalendar? ->
            if (eventCalendar == null) return@Observer

            // With an event id from a message intent, the event screen opens directly instead of a
            // list; an event no longer in the calendar falls through to the list. This observer
            // also runs again on every RSVP change, when the open event screen shows the change
            // itself.
            if (eventId != null) {
                // A non-empty back stack means a screen is already in place, either from an
                // earlier emission or restored after recreation, so nothing is added again.
                if (supportFragmentManager.backStackEntryCount > 0) return@Observer
                eventCalendar.events.firstOrNull { it.id == eventId }?.also { showEventScreen(it); return@Observer }
            }

            if (eventCalendar.weeklyView) {
                // The tag lookup reuses a restored fragment, and the isAdded check keeps repeated
                // emissions from adding it twice; the plain list branch below works the same way.
                val fragment = supportFragmentManager.findFragmentByTag("FRAG_TAG_WEEKLY_EVENTS_LIST")
                    ?: WeeklyEventListFragment.newInstance(eventCalendarId)
                if (!fragment.isAdded) supportFragmentManager.beginTransaction()
                    .add(R.id.eventsContent, fragment, "FRAG_TAG_WEEKLY_EVENTS_LIST")
                    .addToBackStack("weekly_event_list")
                    .commit()
            } else {
                val fragment = supportFragmentManager.findFragmentByTag("FRAG_TAG_EVENTS_LIST")
                    ?: EventListFragment.newInstance(eventCalendarId)
                if (!fragment.isAdded) supportFragmentManager.beginTransaction()
                    .add(R.id.eventsContent, fragment, "FRAG_TAG_EVENTS_LIST")
                    .addToBackStack("event_list")
                    .commit()
            }
        })
    }

    // With exactly one entry left, finishing here keeps Back from popping the last list and
    // leaving the container empty.
    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentByTag("FRAG_TAG_EVENT_PAYMENT_REQUIRED") as? WebViewFragment
        when {
            // check if WebView fragment is showing and has history to go back
            fragment != null && fragment.canGoBack() -> fragment.goBack()
            // finish when only one screen remains in the back stack
            supportFragmentManager.backStackEntryCount == 1 -> finish()
            else -> super.onBackPressed()
        }
    }

    // OnEventClickListener

    override fun onEventClick(event: Event) = showEventScreen(event)

    // PurchaseOptionsFragment start flow

    fun showEventPayment(event: Event, guestOption: GuestOption?) {
        // Packs the event's purchase options and display lines for the payment screen; line3 is
        // null when the event has no instructor.
        val details = PurchaseOptionsArguments(
            event.purchaseOptions,
            "Event Payment",
            R.string.purchase_options_price_display_event,
            line1 = event.name,
            line2 = event.timeDisplay,
            line3 = event.instructor?.let { getString(R.string.events_instructor, it) },
            paymentMethod = event.paymentMethod,
            completeAction = R.string.bs_payment_button_rsvp
        )
        // The callback captures this event and guest choice, and sends the RSVP with whichever
        // purchase option is selected.
        val fragment = PurchaseOptionsFragment.newInstance(details)
            .apply { selectionCallback = { purchaseOption -> viewModel.submitRsvp(event, guestOption, purchaseOption) } }

        // "event_payment" is the name that onCreate and the rsvpRemoved observer pop inclusively.
        supportFragmentManager.beginTransaction()
            .add(R.id.eventsContent, fragment, "FRAG_TAG_EVENT_PAYMENT")
            .addToBackStack("event_payment")
            .commit()
    }

    private fun showEventScreen(event: Event) {
        // A client-only event with a non-empty cannotPurchaseUrl opens that page instead; a null
        // or empty URL falls through to the details screen.
        if (event.mindbodyClientOnly) { // show non-member payment required screen
            event.cannotPurchaseUrl?.takeUnless { it.isEmpty() }?.let { url ->
                val fragment = WebViewFragment.newInstance(
                    url = url,
                    gaScreenName = "Event Payment Required Nonmember"
                )

                // Tagged so that onBackPressed can find it and step back through its page history
                // first.
                supportFragmentManager.beginTransaction()
                    .add(R.id.eventsContent, fragment, "FRAG_TAG_EVENT_PAYMENT_REQUIRED")
                    .addToBackStack("event_payment_required")
                    .commit()
                return
            }
        }

        // Only the two ids are passed to the details screen, not the event object.
        val fragment = EventDetailsFragment.newInstance(eventCalendarId, event.id)
        supportFragmentManager.beginTransaction()
            .add(R.id.eventsContent, fragment, "FRAG_TAG_EVENT_DETAILS")
            .addToBackStack("event_details")
            .commit()
    }

    companion object {
        private const val EXTRA_EVENT_CALENDAR_ID = "md.extras.event_calendar_id"
        private const val EXTRA_EVENT_ID = "md.extras.event_id"

        fun createIntent(context: Context, eventCalendarId: String): Intent {
            val intent = Intent(context, EventsActivity::class.java)
            intent.putExtra(EXTRA_EVENT_CALENDAR_ID, eventCalendarId)
            return intent
        }

        /**
         * Also carries the message's id as the event id, so onCreate opens that event directly
         * while it is still in the calendar.
         */
        fun createMessageIntent(context: Context, eventMessagable: EventMessagable): Intent {
            return Intent(context, EventsActivity::class.java)
                .putExtra(EXTRA_EVENT_CALENDAR_ID, eventMessagable.eventCalendarId)
                .putExtra(EXTRA_EVENT_ID, eventMessagable.messagableId)
        }
    }
}
