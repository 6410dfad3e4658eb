/*
 * Shows one week of an event calendar as a list, with a header and chevrons for moving to the
 * neighbouring weeks. Its arguments name the calendar and the week, and say whether the week sits
 * at either end. onAttach requires the activity to handle event taps and the parent fragment to
 * handle week changes. Once the activity exists, the fragment observes the shared view model's
 * calendar, finds its own week and feeds that week's events to the adapter. Chevron taps pass
 * through debounced listeners to the parent, which does the actual paging.
 */
package com.garberen.android.ui.events

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import com.garberen.android.model.EventCalendar
import com.garberen.android.model.filterEventsByWeek
import com.garberen.android.util.DebouncedClickListener
import com.niido.niidomd.R
import java.util.NoSuchElementException

// Displays the events for the given week in the EventCalendar and provides controls for navigating among those weeks.
class WeekFragment : Fragment() {

    /**
     * These keys are shared by newInstance and onCreate, so renaming one side alone breaks the
     * argument lookup.
     */
    companion object WeekFragmentFactory {
        private const val EVENT_CALENDAR_ID_ARG = "EVENT_CALENDAR_ID"
        private const val WEEK_ID_ARG = "WEEK_ID"
        private const val IS_FIRST_WEEK_ARG = "IS_FIRST_WEEK"
        private const val IS_LAST_WEEK_ARG = "IS_LAST_WEEK"

        fun newInstance(
            eventCalendarId: String,
            weekId: String?,
            isFirstWeek: Boolean,
            isLastWeek: Boolean
        ): WeekFragment {
            val fragment = WeekFragment()
            val args = Bundle()
            args.putString(EVENT_CALENDAR_ID_ARG, eventCalendarId)
            // weekId may be null here, but onCreate rejects a missing week id, so callers must
            // supply one.
            args.putString(WEEK_ID_ARG, weekId)
            args.putBoolean(IS_FIRST_WEEK_ARG, isFirstWeek)
            args.putBoolean(IS_LAST_WEEK_ARG, isLastWeek)
            fragment.arguments = args
            return fragment
        }
    }

    private lateinit var eventCalendarId: String
    private lateinit var weekId: String
    private var isFirstWeek = false
    private var isLastWeek = false

    private var eventClickListener: OnEventClickListener? = null
    /**
     * The adapter is created with the fragment and reused when the view is recreated. Each tap
     * reads the listener at that moment, so taps made while detached go nowhere.
     */
    private val eventsAdapter = EventsAdapter { event -> eventClickListener?.onEventClick(event) }

    private var weekHeaderListener: OnWeekHeaderInteractionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        eventCalendarId = this.arguments?.getString(
            WeekFragment.EVENT_CALENDAR_ID_ARG
        ) ?: throw IllegalStateException("EVENT_CALENDAR_ID not passed")
        weekId = this.arguments?.getString(
            WeekFragment.WEEK_ID_ARG
        ) ?: throw IllegalStateException("WEEK_ID not passed")
        isFirstWeek = this.arguments?.getBoolean(IS_FIRST_WEEK_ARG)
                ?: throw IllegalStateException("IS_FIRST_WEEK not passed")
        isLastWeek = this.arguments?.getBoolean(IS_LAST_WEEK_ARG)
                ?: throw IllegalStateException("IS_LAST_WEEK not passed")
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The hosting activity must handle event taps; attaching to any other context throws at
        // once.
        if (context is OnEventClickListener) {
            eventClickListener = context
        } else {
            throw ClassCastException(
                context.toString() + " must implement OnEventClickListener"
            )
        }
        // Week navigation goes to the parent fragment, so this fragment must be nested inside a
        // fragment that implements the interface.
        if (parentFragment is OnWeekHeaderInteractionListener) {
            weekHeaderListener = parentFragment as OnWeekHeaderInteractionListener
        } else {
            throw ClassCastException(
                "Parent fragment must implement OnWeekHeaderInteractionListener"
            )
        }
    }

    override fun onDetach() {
        // Clearing both listeners drops the references to the old activity and parent, and the
        // chevron listeners then do nothing.
        eventClickListener = null
        weekHeaderListener = null
        super.onDetach()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_week, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.weekEventsRecycler).adapter = eventsAdapter
        // INVISIBLE rather than GONE keeps each chevron's space in the header layout, and the end
        // chevrons get no click listener at all.
        view.findViewById<ImageButton>(R.id.weekChevronLeft).visibility = if (isFirstWeek) View.INVISIBLE else View.VISIBLE
        view.findViewById<ImageButton>(R.id.weekChevronRight).visibility = if (isLastWeek) View.INVISIBLE else View.VISIBLE
        if (!isFirstWeek) {
            // The second 500 is the debounce interval, in milliseconds, passed to
            // DebouncedClickListener.
            view.findViewById<ImageButton>(R.id.weekChevronLeft).setOnClickListener(PreviousWeekClickListener(500, 500, this))
        }
        if (!isLastWeek) {
            view.findViewById<ImageButton>(R.id.weekChevronRight).setOnClickListener(NextWeekClickListener(500, 500, this))
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The view model is scoped to the activity, so every WeekFragment in the pager shares one
        // instance and its loaded calendar.
        val eventCalendarViewModel = ViewModelProviders.of(requireActivity()).get(EventCalendarViewModel::class.java)
        // Observing with the view as owner stops delivery when the view is destroyed, so a
        // recreated view does not leave an earlier observer behind.
        eventCalendarViewModel.loadCalendar(eventCalendarId).observe(viewLifecycleOwner, Observer { eventCalendar: EventCalendar? ->
            if (eventCalendar == null) {
                // Null values are ignored, so the header and list keep whatever they already show.
                return@Observer
            }
            // The loop searches the calendar's weeks for the one matching weekId. On a match it
            // sets the header, submits that week's events and shows the empty label only when
            // there are none. If no week matches, it throws.
            view?.let { view ->
                for (week in eventCalendar.weeks) {
                    if (week.id == weekId) {
                        view
                                .findViewById<TextView>(R.id.weekHeaderText)
                                .text = week.display
                        // The filtered list goes to the adapter and also decides below whether the
                        // empty label is shown.
                        val weekEvents = eventCalendar.events.filterEventsByWeek(week)
                        eventsAdapter.submitList(weekEvents)
                        view.findViewById<TextView>(R.id.weekEmpty).visibility =
                                if (weekEvents.isEmpty()) View.VISIBLE else View.GONE
                        return@Observer
                    }
                }
                // The week this fragment was created for must be part of the calendar
                throw NoSuchElementException("Collection contains no element matching the predicate.")
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // Callbacks

    // Parent fragment must implement this interface
    interface OnWeekHeaderInteractionListener {
        /**
         * Called only from the debounced chevron listeners; the implementer decides how the pager
         * moves.
         */
        fun onPreviousWeekClicked()
        fun onNextWeekClicked()
    }

    /**
     * Holds the fragment and forwards debounced taps to its parent listener, skipping the call
     * while the fragment is detached and that listener is null.
     */
    class PreviousWeekClickListener(private val delayMs: Long, debounceIntervalMs: Long, val weekFragment: WeekFragment) : DebouncedClickListener(debounceIntervalMs) {
        override fun onDebouncedClick(v: View) {
            weekFragment.weekHeaderListener?.onPreviousWeekClicked()
        }
    }

    /**
     * Works like the previous-week listener but calls onNextWeekClicked.
     */
    class NextWeekClickListener(private val delayMs: Long, debounceIntervalMs: Long, val weekFragment: WeekFragment) : DebouncedClickListener(debounceIntervalMs) {
        override fun onDebouncedClick(v: View) {
            weekFragment.weekHeaderListener?.onNextWeekClicked()
        }
    }
}
