/*
 * Shows one event calendar, named by an id in the fragment arguments, as a recycler list with an
 * optional featured event row above the event rows. The id is read in onCreate, the host context
 * becomes the click listener in onAttach, and the adapter is set in onViewCreated. In
 * onActivityCreated, the activity-scoped view model's calendar is observed to fill both adapters.
 */
package com.garberen.android.ui.events

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.garberen.android.util.TrackedFragment
import com.niido.niidomd.R

class EventListFragment : TrackedFragment() {

    override val screenName: String
        get() = title

    private lateinit var eventCalendarId: String
    private val title = "Events List"
    // Event clicks are passed on to the hosting activity to handle.
    private var listener: OnEventClickListener? = null

    /**
     * Both adapters are built with the fragment, before onAttach, so their lambdas read listener
     * at click time, and a click after onDetach does nothing.
     */
    private val eventsAdapter = EventsAdapter { event -> listener?.onEventClick(event) }
    /**
     * featuredAdapter is handed eventsAdapter and is the only adapter set on the recycler; its up
     * action calls the activity's back handling when an activity is attached.
     */
    private val featuredAdapter = FeaturedEventAdapter(eventsAdapter,
        { activity?.onBackPressed() },
        { event -> listener?.onEventClick(event) })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing id fails at once; newInstance stores it under this same key.
        eventCalendarId = arguments?.getString("event_calendar_id")
            ?: throw IllegalStateException("event_calendar_id not passed")
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // Throws unless the host implements OnEventClickListener, so the click lambdas have a
        // listener while the fragment is attached.
        if (context !is OnEventClickListener) {
            throw ClassCastException("$context must implement OnEventClickListener")
        }
        listener = context
    }

    override fun onDetach() {
        listener = null
        super.onDetach()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_event_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<RecyclerView>(R.id.eventsListRecycler).adapter = featuredAdapter
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Scoped to the activity, so this fragment gets the same view model instance as anything
        // else using that activity.
        val viewModel = ViewModelProviders.of(requireActivity()).get(EventCalendarViewModel::class.java)
        // Observing with viewLifecycleOwner stops updates when the view is destroyed; a null
        // calendar is skipped.
        viewModel.loadCalendar(eventCalendarId).observe(viewLifecycleOwner, Observer { calendar ->
            calendar ?: return@Observer

            // With the view as owner no update arrives once the view is gone; view is checked all
            // the same.
            val view = this.view ?: return@Observer
            // The featured row is set before the list is submitted; a null featured event removes
            // row 0 if one was shown.
            featuredAdapter.setFeaturedEvent(calendar.getFeaturedEvent())
            eventsAdapter.submitList(calendar.events)

            // The empty message depends only on calendar.events, not on whether a featured event
            // exists.
            view.findViewById<TextView>(R.id.eventsListEmpty).visibility =
                if (calendar.events.isEmpty()) View.VISIBLE else View.GONE
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        fun newInstance(eventCalendarId: String): EventListFragment {
            return EventListFragment().apply {
                arguments = Bundle().apply {
                    putString("event_calendar_id", eventCalendarId)
                }
            }
        }
    }
}
