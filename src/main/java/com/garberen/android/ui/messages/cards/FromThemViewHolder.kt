/*
 * Binds one row for a message from the other party, in the same way as the sent-by-me row. The
 * HTML body's link taps open in a custom tab, and the adapter decides whether the relative sent-at
 * label is visible.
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

class FromThemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Returning true marks the link click as handled, so the movement method takes no default
     * action.
     */
    private val linkHandler = OnLinkClickListener { textView, url ->
        CustomTabLauncher.openCustomTab(url, textView.context)
        true
    }

    fun bind(message: Message, shouldShowTimestamp: Boolean) {
        itemView.findViewById<HtmlTextView>(R.id.messageFromThemText).setHtml(message.body)

        // Route link clicks in the message text to the link handler
        BetterLinkMovementMethod.linkifyHtml(itemView.findViewById<TextView>(R.id.messageFromThemText)).setOnLinkClickListener(linkHandler)

        itemView.findViewById<TextView>(R.id.messageFromThemSentAtText).setVisible(shouldShowTimestamp)

        // createdAt is used as is. With MINUTE_IN_MILLIS resolution and abbreviated formatting, a
        // message 90 s old reads as one minute ago.
        val createdAt = message.createdAt.getTime()
        val now = Date().getTime()
        val timestampString = DateUtils.getRelativeTimeSpanString(createdAt, now, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL)
        itemView.findViewById<TextView>(R.id.messageFromThemSentAtText).text = timestampString
    }
}
