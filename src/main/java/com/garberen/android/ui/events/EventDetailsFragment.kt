/*
 * Shows one event's details and lets the user RSVP, cancel an RSVP or add the event to the device
 * calendar. The calendar id and event id arrive as fragment arguments and are read in onCreate.
 * onActivityCreated then uses them to load the event from a view model shared with the host
 * activity. Each time the loaded event changes, the observer rebinds the views and replaces three
 * stored lambdas that capture that event. The debounced button listeners only invoke whichever
 * lambda is current, so no event action runs until the first event arrives.
 */
package com.garberen.android.ui.events

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Bundle
import android.provider.CalendarContract
import android.support.constraint.Group
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import com.afollestad.materialdialogs.MaterialDialog
import com.garberen.android.store.BuildingStore
import com.garberen.android.model.Event
import com.garberen.android.model.GuestOption
import com.garberen.android.ui.views.MindbodyLogoView
import com.garberen.android.util.DebouncedClickListener
import com.garberen.android.util.TrackedFragment
import com.garberen.android.util.loadImage
import com.garberen.android.util.setTextOrHide
import com.niido.niidomd.R

class EventDetailsFragment :
    TrackedFragment() {

    companion object {
        /**
         * Stores both ids under the keys that onCreate reads back. A fragment created without this
         * factory has no arguments, so the lateinit ids stay unset and reading eventId in
         * onActivityCreated throws.
         */
        fun newInstance(eventCalendarId: String, eventId: String): EventDetailsFragment {
            return EventDetailsFragment()
                .apply {
                    arguments = Bundle().apply {
                        putString("event_calendar_id", eventCalendarId)
                        putString("event_id", eventId)
                    }
                }
        }
    }

    private val title = "Event Details"

    /**
     * Reports the fixed title as the screen name that TrackedFragment uses.
     */
    override val screenName: String?
        get() = title

    private lateinit var eventId: String

    private lateinit var eventCalendarId: String

    /**
     * Replaced by EventDetailsObserver on every non-null event and null before that. The same
     * holds for the cancel and calendar actions below.
     */
    private var rsvpAction: (() -> Unit)? = null

    private var cancelAction: (() -> Unit)? = null

    private var addToCalendarAction: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If arguments is null, neither id is assigned.
        arguments?.let {
            eventCalendarId = it.getString("event_calendar_id")
            eventId = it.getString("event_id")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_event_details, container, false)
    }

    /**
     * Listeners are attached once per view. They read the action fields at click time, so later
     * events take effect without attaching them again.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<ImageView>(R.id.eventDetailsBackButton)
            .setOnClickListener(BackClickListener())
        view.findViewById<Button>(R.id.eventDetailsRsvpButton)
            .setOnClickListener(RsvpClickListener())
        view.findViewById<Button>(R.id.eventDetailsCancelButton)
            .setOnClickListener(CancelClickListener())
        view.findViewById<Button>(R.id.eventDetailsAddToCalendarButton)
            .setOnClickListener(AddToCalendarClickListener())
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Scoping the model to the activity shares it with the activity and lets it outlive this
        // fragment's recreation.
        val model = ViewModelProviders.of(requireActivity())
            .get(EventCalendarViewModel::class.java)

        // Tied to viewLifecycleOwner so the observer is removed with the view and not stacked when
        // the view is recreated. Every emission shows the success dialog, and the emitted value is
        // ignored.
        model.rsvpSaved.observe(viewLifecycleOwner, Observer {
            MaterialDialog.Builder(requireContext())
                .title(R.string.events_dialog_rsvp_success_title)
                .content(R.string.events_dialog_rsvp_success_content)
                .positiveText(android.R.string.ok)
                .show()
        })

        // Each call attaches a new EventDetailsObserver that holds this model for the actions it
        // builds.
        model.loadEvent(eventId, eventCalendarId).observe(viewLifecycleOwner, EventDetailsObserver(model))
    }

    /**
     * Both flags must be true to take the payment path. For example, a paid event that is not
     * client-only goes to submitRsvp. The cast requires the fragment to be hosted by
     * EventsActivity.
     */
    private fun handleRsvp(model: EventCalendarViewModel, event: Event, guestOption: GuestOption?) {
        // Mindbody events that need payment go through the activity's payment flow
        if (event.mindbodyClientOnly && event.paymentRequired) {
            (requireActivity() as EventsActivity).showEventPayment(event, guestOption)
        } else {
            model.submitRsvp(event, guestOption)
        }
    }

    /**
     * Built once, on the first cancel tap. The positive button reads cancelAction when pressed, so
     * it cancels the most recently loaded event.
     */
    private val confirmCancelDialog by lazy {
        MaterialDialog.Builder(requireContext())
            .content(R.string.events_dialog_content_confirm_cancel)
            .positiveText(R.string.yes)
            .negativeText(R.string.no)
            .onPositive { _, _ -> cancelAction?.invoke() }
            .build()
    }

    private inner class EventDetailsObserver(private val model: EventCalendarViewModel) : Observer<Event?> {
        override fun onChanged(event: Event?) {
            // A null emission leaves the previous views and actions in place.
            if (event == null) {
                return
            }

            bindEvent(event)

            rsvpAction = {
                if (view != null) {
                    // Without guest options the RSVP is sent with a null option. Otherwise a sheet
                    // lets the user pick one first.
                    if (event.guestOptions == null) {
                        handleRsvp(model, event, null)
                    } else {
                        val dialog = GuestOptionsSheet.newInstance()
                        // runOnCommit delays showGuestOptions until the sheet's add transaction
                        // has been committed.
                        childFragmentManager
                            .beginTransaction()
                            .add(dialog, "guest_options_dialog")
                            .runOnCommit {
                                dialog.showGuestOptions(event.guestOptions) {
                                    // The picked option goes to the same RSVP routing, and then
                                    // the sheet is closed.
                                    handleRsvp(model, event, it)
                                    dialog.dismiss()
                                }
                            }
                            .commit()
                    }
                }
            }

            cancelAction = { model.cancelRsvp(event) }

            addToCalendarAction = { addToCalendar(event) }
        }
    }

    private fun bindEvent(event: Event) {
        // Skips binding when the view no longer exists.
        val rootView = view ?: return

        rootView.findViewById<ImageView>(R.id.eventDetailsImage)
            .loadImage(event.imageUrl)

        rootView.findViewById<TextView>(R.id.eventDetailsName)
            .text = event.name

        rootView.findViewById<TextView>(R.id.eventDetailsSpotsLeft)
            .setTextOrHide(event.spotsLeft)

        // The RSVP group and the cancel group always show opposite states, driven by reserved.
        rootView.findViewById<Group>(R.id.eventDetailsRsvpGroup)
            .isVisible = !event.reserved

        rootView.findViewById<Group>(R.id.eventDetailsCancelGroup)
            .isVisible = event.reserved

        rootView.findViewById<TextView>(R.id.eventDetailsDateDisplay)
            .text = event.detailTimeDisplayDate

        rootView.findViewById<TextView>(R.id.eventDetailsTimeDisplay)
            .text = event.detailTimeDisplayTime

        rootView.findViewById<TextView>(R.id.eventDetailsLocation)
            .setTextOrHide(event.location)

        // A null instructor gives null text. Otherwise the name is formatted into the instructor
        // string resource.
        val instructorText = event.instructor?.let { getString(R.string.events_instructor, it) }
        rootView.findViewById<TextView>(R.id.eventDetailsInstructor)
            .setTextOrHide(instructorText)

        // Shown from paymentRequired alone, whether or not the event is client-only.
        rootView.findViewById<Group>(R.id.eventDetailsPaymentRequiredGroup)
            .isVisible = event.paymentRequired

        rootView.findViewById<TextView>(R.id.eventDetailsDescriptionText)
            .text = event.description

        rootView.findViewById<TextView>(R.id.eventDetailsContactDescriptionText)
            .setTextOrHide(event.contactDescription)

        rootView.findViewById<MindbodyLogoView>(R.id.eventDetailsMindbodyLogo)
            .isVisible = event.mindbodyClientOnly
    }

    private fun addToCalendar(event: Event) {
        // ACTION_EDIT with the calendar event item type opens a calendar editor prefilled with
        // these extras. The .time values of startsAt and endsAt are passed as the begin and end
        // times in milliseconds.
        val intent = Intent(Intent.ACTION_EDIT)
            .setType("vnd.android.cursor.item/event")
            .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false)
            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, event.startsAt.time)
            .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, event.endsAt.time)
            .putExtra(CalendarContract.Events.TITLE, event.name)
            .putExtra(CalendarContract.Events.DESCRIPTION, event.description)
            .putExtra(CalendarContract.Events.EVENT_LOCATION, event.location)
        android.support.v4.content.ContextCompat.startActivity(requireContext(),
            intent, null)
        // Runs after the calendar activity is started, on every add-to-calendar tap.
        BuildingStore.updateTopics(event)
    }

    /**
     * Each button ignores repeat taps within 500 ms, which keeps double taps from firing an action
     * twice.
     */
    private inner class BackClickListener : DebouncedClickListener(500L) {
        override fun onDebouncedClick(v: View) {
            activity?.onBackPressed()
        }
    }

    private inner class RsvpClickListener : DebouncedClickListener(500L) {
        override fun onDebouncedClick(v: View) {
            rsvpAction?.invoke()
        }
    }

    private inner class CancelClickListener : DebouncedClickListener(500L) {
        override fun onDebouncedClick(v: View) {
            // Cancelling only happens through the confirmation dialog's positive button.
            confirmCancelDialog.show()
        }
    }

    private inner class AddToCalendarClickListener : DebouncedClickListener(500L) {
        override fun onDebouncedClick(v: View) {
            addToCalendarAction?.invoke()
        }
    }
}
