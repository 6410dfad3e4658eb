/*
 * Binds an event message row with its name, display time, description and image. On tap it starts
 * the intent that EventsActivity.createMessageIntent builds for this message.
 */
package com.garberen.android.ui.messages.cards

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.niido.niidomd.R
import com.garberen.android.messagable.EventMessagable
import com.garberen.android.ui.events.EventsActivity
import com.garberen.android.util.loadImage

class EventViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)
{
    fun bind(eventMessagable: EventMessagable)
    {
        itemView.findViewById<TextView>(R.id.messagableEventNameText).text =
            eventMessagable.name

        itemView.findViewById<TextView>(R.id.messagableEventTime).text =
            eventMessagable.timeDisplay

        itemView.findViewById<TextView>(R.id.messagableEventDescription).text =
            eventMessagable.description

        val imageView = itemView.findViewById<ImageView>(R.id.messagableEventImage)
        imageView.loadImage(eventMessagable.imageUrl)

        // The listener is replaced on every bind, so a recycled row always opens the event it is
        // currently showing.
        itemView.setOnClickListener {
            val intent = EventsActivity.createMessageIntent(itemView.context, eventMessagable)
            itemView.context.startActivity(intent)
        }
    }
}
