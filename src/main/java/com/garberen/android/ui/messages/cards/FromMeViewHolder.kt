/*
 * Binds one row for a message the user sent. The body is rendered as HTML with clickable links,
 * and a relative sent-at label is shown or hidden as the adapter decides. Link taps go to one
 * listener per holder, which opens the URL in a custom tab.
 */
package com.garberen.android.ui.messages.cards

import android.support.v7.widget.RecyclerView
import android.text.format.DateUtils
import android.view.View
import android.widget.TextView
import com.niido.niidomd.R
import com.garberen.android.model.Message
import com.garberen.android.util.CustomTabLauncher
import com.garberen.android.util.setVisible
import me.saket.bettermovementmethod.BetterLinkMovementMethod
import me.saket.bettermovementmethod.BetterLinkMovementMethod.OnLinkClickListener
import org.sufficientlysecure.htmltextview.HtmlTextView
import java.util.Date

class FromMeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * Reused by every bind of this holder. Returning true tells the movement method that the click
     * is handled, so it takes no default action on the URL.
     */
    private val linkHandler = OnLinkClickListener { textView, url ->
        CustomTabLauncher.openCustomTab(url, textView.context)
        true
    }

    fun bind(message: Message, shouldShowTimestamp: Boolean) {
        itemView.findViewById<HtmlTextView>(R.id.messageFromMeText).setHtml(message.body)

        // Route link clicks in the message text to the link handler
        BetterLinkMovementMethod.linkifyHtml(itemView.findViewById<TextView>(R.id.messageFromMeText)).setOnLinkClickListener(linkHandler)

        itemView.findViewById<TextView>(R.id.messageFromMeSentAtText).setVisible(shouldShowTimestamp)

        val nowMillis = Date().getTime()
        val createdAtMillis = message.createdAt.getTime()
        // Stamps later than the device clock are clamped to now, so the label never reads as a
        // future span. A message stamped 30 s ahead is shown as sent now.
        val boundedCreatedAtMillis = when {
            createdAtMillis > nowMillis -> nowMillis
            else -> createdAtMillis
        }
        val timestampString = DateUtils.getRelativeTimeSpanString(boundedCreatedAtMillis, nowMillis, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL)
        itemView.findViewById<TextView>(R.id.messageFromMeSentAtText).text = timestampString
    }
}
