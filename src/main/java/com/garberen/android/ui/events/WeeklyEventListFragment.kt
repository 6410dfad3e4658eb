/*
 * Shows one event calendar as a swipeable pager of weeks, with an optional featured event banner
 * above it. The calendar id comes from the arguments bundle built by newInstance, and onCreate
 * requires it; onAttach requires the host to implement OnEventClickListener. onActivityCreated
 * observes the activity-scoped EventCalendarViewModel, and each non-null calendar shows or hides
 * the banner, resets featuredClickAction and hands its weeks to the lazily built pager adapter.
 * The click listeners read featuredClickAction only when clicked, so they always act on the latest
 * calendar, while the week header callbacks move the pager one page at a time.
 */
package com.garberen.android.ui.events

import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.garberen.android.util.DebouncedClickListener
import com.garberen.android.util.TrackedFragment
import com.garberen.android.util.loadImage
import com.niido.niidomd.R

class WeeklyEventListFragment : TrackedFragment(), WeekFragment.OnWeekHeaderInteractionListener {

    private val title = "Events List"

    private lateinit var eventCalendarId: String
    private var listener: OnEventClickListener? = null
    // Action run when the featured event banner is clicked; null when there is no featured event
    private var featuredClickAction: (() -> Unit)? = null
    /**
     * Lazy so that eventCalendarId, set in onCreate, is first read when onViewCreated assigns the
     * adapter; the same adapter is reused if the view is recreated.
     */
    private val weekAdapter by lazy { EventWeekPagerAdapter(childFragmentManager, eventCalendarId) }

    override val screenName get() = title

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing id throws here instead of leaving the lateinit unset, which would fail later
        // at its first read.
        arguments?.getString("event_calendar_id")?.let {
            eventCalendarId = it
        } ?: throw IllegalStateException("event_calendar_id not passed")
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails at attach time if the host cannot receive event clicks.
        listener = if (context is OnEventClickListener) {
            context
        } else {
            throw ClassCastException("$context must implement OnEventClickListener")
        }
    }

    override fun onDetach() {
        listener = null
        super.onDetach()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_weekly_event_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Before the first calendar arrives, or when it has no featured event, featuredClickAction
        // is null and clicks on the banner do nothing.
        view.findViewById<View>(R.id.featuredEventView).setOnClickListener(
            FeaturedEventClickListener(
                durationMs = 500,
                debounceIntervalMs = 500,
                fragment = this
            )
        )
        view.findViewById<ViewPager>(R.id.weeklyEventsWeekViewPager).adapter = weekAdapter
        view.findViewById<ImageButton>(R.id.featuredEventUpButton).setOnClickListener(
            UpButtonClickListener(
                durationMs = 500,
                debounceIntervalMs = 500,
                fragment = this
            )
        )
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val viewModel = ViewModelProviders
            .of(requireActivity())
            .get(EventCalendarViewModel::class.java)
        // Observing with the view as owner ties delivery to this view's lifecycle; the ViewModel
        // is activity-scoped, so the loaded calendar is shared with the activity.
        viewModel.loadCalendar(eventCalendarId).observe(viewLifecycleOwner) { calendar ->
            calendar ?: return@observe
            // With the view as owner no update arrives once the view is destroyed; view is checked
            // all the same.
            val view = view ?: return@observe
            // A non-weekly calendar throws IllegalStateException rather than being shown in this
            // layout.
            check(calendar.weeklyView) { "EventCalendar is not a weeklyView calendar" }
            calendar.getFeaturedEvent()?.let { featuredEvent ->
                view.findViewById<View>(R.id.featuredEventView).visibility =
                    View.VISIBLE
                view.findViewById<TextView>(R.id.featuredEventNameText).text =
                    featuredEvent.name
                view.findViewById<TextView>(R.id.featuredEventTimeLocationText).text =
                    featuredEvent.featuredDisplay
                view.findViewById<ImageView>(R.id.featuredEventImage).apply {
                    loadImage(featuredEvent.imageUrl)
                }
                // Captures this emission's event; listener is read at click time, so clicks after
                // onDetach are dropped.
                featuredClickAction = { listener?.onEventClick(featuredEvent) }
            } ?: run {
                view.findViewById<View>(R.id.featuredEventView).visibility =
                    View.GONE
                featuredClickAction = null
            }
            // Runs on every emission, so the pages always match the latest calendar's weeks.
            weekAdapter.setWeeks(calendar.weeks)
        }
    }

    override fun onNextWeekClicked() {
        // Moves one page with animation, e.g. from page 2 to 3; ViewPager clamps the index, so on
        // the last page nothing moves.
        view?.findViewById<ViewPager>(R.id.weeklyEventsWeekViewPager)
            ?.run { setCurrentItem(currentItem + 1, true) }
    }

    override fun onPreviousWeekClicked() {
        view?.findViewById<ViewPager>(R.id.weeklyEventsWeekViewPager)
            ?.run { setCurrentItem(currentItem - 1, true) }
    }

    companion object Factory {
        /**
         * Arguments survive fragment recreation; the key must match the one read in onCreate.
         */
        fun newInstance(eventCalendarId: String): WeeklyEventListFragment {
            return WeeklyEventListFragment().apply {
                arguments = Bundle().apply {
                    putString("event_calendar_id", eventCalendarId)
                }
            }
        }
    }

    class FeaturedEventClickListener(
        durationMs: Long,
        debounceIntervalMs: Long,
        private val fragment: WeeklyEventListFragment
    ) : DebouncedClickListener(debounceIntervalMs) {
        override fun onDebouncedClick(v: View) {
            // Runs whatever action the latest calendar emission left, or nothing if it is null.
            fragment.featuredClickAction?.invoke()
        }
    }

    class UpButtonClickListener(
        durationMs: Long,
        debounceIntervalMs: Long,
        private val fragment: WeeklyEventListFragment
    ) : DebouncedClickListener(debounceIntervalMs) {
        override fun onDebouncedClick(v: View) {
            // Does nothing if the fragment is no longer attached to an activity.
            fragment.activity?.onBackPressed()
        }
    }
}
