/*
 * Shows at most one featured event row at position 0 and registers the events adapter through
 * addAdapter when constructed. setFeaturedEvent updates featuredEvent and then sends the insert,
 * remove or change notice that matches the shown state before and after, while getSingleItemCount
 * reads the same field. The row's up button calls onUpClick, and a tap on the row passes its bound
 * event to onFeaturedEventClick, each through a debounced listener.
 */
package com.garberen.android.ui.events

import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.support.v7.widget.RecyclerView
import com.garberen.android.model.Event
import com.garberen.android.util.DebouncedClickListener
import com.garberen.android.util.SingleItemAdapter
import com.garberen.android.util.inflate
import com.garberen.android.util.loadImage
import com.niido.niidomd.R

class FeaturedEventAdapter(eventsAdapter: EventsAdapter, private val onUpClick: () -> Unit, private val onFeaturedEventClick: (Event) -> Unit) : SingleItemAdapter<FeaturedEventAdapter.FeaturedEventViewHolder>() {

    init {
        // Registered once, at construction; nothing here removes it.
        addAdapter(eventsAdapter)
    }

    override fun createSingleItemViewHolder(parent: ViewGroup, viewType: Int): FeaturedEventViewHolder {
        return FeaturedEventViewHolder(parent.inflate(R.layout.row_featured_event))
    }

    override fun bindSingleItem(holder: FeaturedEventViewHolder, position: Int) {
        // Reads the field at bind time, so a change notice for position 0 shows the event set most
        // recently.
        featuredEvent?.let { holder.bind(it) }
    }

    private var featuredEvent: Event? = null

    fun setFeaturedEvent(featuredEvent: Event?) {
        // Read before the assignment, because the notice depends on whether a row was already
        // shown.
        val wasShown = this.featuredEvent != null
        this.featuredEvent = featuredEvent

        // Position 0 is inserted only when no featured row was shown and removed only when one
        // was; a shown row is rebound, so callers may pass the same event again.
        if (featuredEvent == null) {
            if (wasShown) removeSingleItem(0)
        } else if (wasShown) {
            notifyItemChanged(0)
        } else {
            insertSingleItem(0)
        }
    }

    /**
     * The field is assigned before each notice in setFeaturedEvent, so this count already reflects
     * the new state when the notice is sent.
     */
    override fun getSingleItemCount() = if (featuredEvent == null) 0 else 1

    inner class FeaturedEventViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Holds the bound event for the row click listener, which is set once in init.
         */
        private var event: Event? = null

        init {
            // The up button has its own debounced listener, separate from the row's.
            itemView.findViewById<ImageButton>(R.id.featuredEventUpButton)
                .setOnClickListener(FeaturedUpClickListener(500, 500, this@FeaturedEventViewHolder))

            // A tap anywhere else on the row goes to the featured event callback.
            itemView.setOnClickListener(FeaturedEventClickListener(500, 500, this@FeaturedEventViewHolder))
        }

        fun bind(event: Event) {
            this.event = event
            itemView.findViewById<TextView>(R.id.featuredEventNameText).text = event.name

            // Time and location come together as the single featuredDisplay string.
            itemView.findViewById<TextView>(R.id.featuredEventTimeLocationText).text = event.featuredDisplay

            itemView.findViewById<ImageView>(R.id.featuredEventImage).loadImage(event.imageUrl)
        }

        inner class FeaturedUpClickListener(clickDelay: Long, debounceInterval: Long, private val holder: FeaturedEventViewHolder) : DebouncedClickListener(debounceInterval) {
            override fun onDebouncedClick(v: View) {
                // Uses no bound event; the up action works the same before and after bind.
                onUpClick()
            }
        }

        inner class FeaturedEventClickListener(clickDelay: Long, debounceInterval: Long, private val holder: FeaturedEventViewHolder) : DebouncedClickListener(debounceInterval) {
            override fun onDebouncedClick(v: View) {
                // Before the first bind, event is null and a tap does nothing.
                holder.event?.let { onFeaturedEventClick(it) }
            }
        }
    }
}
