/*
 * Lists events as rows, adding one trailing logo row when any event has mindbodyClientOnly set.
 * Lists are diffed with the shared Event callback through DiffRecyclerAdapter; view type 0 is an
 * event row and type 1 the footer. Each row click is debounced and passes on the event last bound
 * to that row.
 */
package com.garberen.android.ui.events

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.garberen.android.model.Event
import com.garberen.android.ui.purchase.MindBodyLogoViewHolder
import com.garberen.android.util.DebouncedClickListener
import com.garberen.android.util.DiffRecyclerAdapter
import com.garberen.android.util.inflate
import com.garberen.android.util.loadImage
import com.niido.niidomd.R

class EventsAdapter(private val onEventClick: (Event) -> Unit) : DiffRecyclerAdapter<Event, RecyclerView.ViewHolder>(DIFF_CALLBACK) {

    override fun getExtraItemCount(): Int {
        // Recomputed from currentList on each call; for example, three events with one flagged
        // give one extra item, and none flagged give zero.
        return if (currentList.any { it.mindbodyClientOnly }) 1 else 0
    }

    override fun getItemViewType(position: Int): Int {
        // Positions past the event rows (getDataItemCount) can only be the footer, type 1.
        return if (position < getDataItemCount()) 0 else 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            0 -> EventViewHolder(parent.inflate(R.layout.row_event))
            1 -> MindBodyLogoViewHolder.create(parent)
            else -> throw IllegalArgumentException("Unknown viewType $viewType")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The footer holder has nothing to bind.
        if (holder is EventViewHolder) {
            holder.bind(getItem(position))
        }
    }

    inner class EventViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Keeps the event last bound, since the click listener is set once in init while the
         * holder is reused for other positions.
         */
        private var event: Event? = null

        init {
            // Debounced with an interval of 500; the listener lasts as long as the holder and
            // reads event when clicked.
            itemView.setOnClickListener(EventClickListener(500, 500, this))
        }

        fun bind(event: Event) {
            this.event = event
            itemView.findViewById<TextView>(R.id.eventNameText).text = event.name
            itemView.findViewById<TextView>(R.id.eventLocationText).text = event.location
            itemView.findViewById<TextView>(R.id.eventTimeText).text = event.timeDisplay
            itemView.findViewById<ImageView>(R.id.eventImage).loadImage(event.imageUrl)
            // Visibility is set in both directions because a reused row may still show the
            // previous event's icon state.
            itemView.findViewById<ImageView>(R.id.eventBillableIcon).visibility =
                if (event.canPurchase) View.VISIBLE else View.GONE
        }

        inner class EventClickListener(clickDelay: Long, debounceInterval: Long, private val holder: EventViewHolder) : DebouncedClickListener(debounceInterval) {
            override fun onDebouncedClick(v: View) {
                // Before the first bind, event is null and a click does nothing.
                holder.event?.let { onEventClick(it) }
            }
        }
    }
}
