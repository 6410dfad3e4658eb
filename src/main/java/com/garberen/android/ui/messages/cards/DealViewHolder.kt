/*
 * Binds a deal row with its cover image, company, category and subtitle text. On tap, the message
 * is converted into a deal and DealActivity is opened with an intent built from that deal.
 */
package com.garberen.android.ui.messages.cards

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.niido.niidomd.R
import com.garberen.android.messagable.DealMessagable
import com.garberen.android.ui.home.deals.DealActivity
import com.garberen.android.util.loadImage

class DealViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)
{
    fun bind(dealMessagable: DealMessagable) {
        // Load image
        val imageView: ImageView = itemView.findViewById(R.id.messagableDealImage)
        imageView.loadImage(dealMessagable.coverImageUrl)

        // Set company text
        itemView.findViewById<TextView>(R.id.messagableDealCompanyText).text = dealMessagable.company
        itemView.findViewById<TextView>(R.id.messagableDealCategory).text = dealMessagable.category

        // Set subtitle text
        itemView.findViewById<TextView>(R.id.messagableDealSubtitleText).text = dealMessagable.subtitle

        // Set onclick
        itemView.setOnClickListener {
            // Each bind installs a new listener that captures the messagable it was given, so a
            // recycled row opens the deal it currently shows.
            val intent = DealActivity.createIntent(itemView.context, dealMessagable.toDeal())
            itemView.context.startActivity(intent)
        }
    }
}
