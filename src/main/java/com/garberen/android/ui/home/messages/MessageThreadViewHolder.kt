/*
 * Renders one message-thread row in a RecyclerView list, with swipe buttons and a multi-select
 * mode. bind fills the subject, relative time, preview, icon or avatar and dots from a
 * MessageThread, stores the thread's main message id as the selection key, and attaches listeners
 * that either toggle selection in the shared MultiSelector or pass the thread to the supplied
 * callbacks. Selection state lives in MultiSelector, keyed by that id, so a recycled holder
 * re-reads it on every bind through setSelectable and setSelected, its SelectableHolder hooks.
 */
package com.garberen.android.ui.home.messages

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.support.v7.widget.AppCompatDrawableManager
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.text.format.DateUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.daimajia.swipe.SwipeLayout
import com.garberen.android.model.MessageThread
import com.garberen.android.util.selection.MultiSelector
import com.garberen.android.util.selection.SelectableHolder
import com.garberen.android.util.loadImage
import com.garberen.android.util.setVisible
import com.niido.niidomd.R
import de.hdodenhof.circleimageview.CircleImageView
import java.util.Date

class MessageThreadViewHolder(
        itemView: View,
        private val multiSelector: MultiSelector<String>,
        private val onMessageThreadClicked: (MessageThread) -> Unit,
        private val onMessageThreadMarkedRead: (MessageThread) -> Unit,
        private val onMessageThreadRemoved: (MessageThread) -> Unit) : RecyclerView.ViewHolder(itemView), SelectableHolder<String> {

    override fun getSelectionKey(): String? {
        return threadKey
    }

    /**
     * Null until bind runs, so getSelectionKey returns null for a holder that has never been
     * bound.
     */
    private var threadKey: String? = null

    override fun setSelectable(enabled: Boolean) {
        val swipeLayout = itemView.findViewById<SwipeLayout>(R.id.messageThreadRowSwipeLayout)
        // Swiping is turned off while selection mode is on, and a row already swiped open is
        // closed so its buttons don't stay exposed during multi-select.
        swipeLayout.isSwipeEnabled = !enabled
        if (enabled) {
            itemView.findViewById<SwipeLayout>(R.id.messageThreadRowSwipeLayout).close(true)
        }
    }

    override fun setSelected(selected: Boolean) {
        val selectedIcon = itemView.findViewById<ImageView>(R.id.messageThreadRowSelectedIcon)
        selectedIcon.visibility = if (selected) View.VISIBLE else View.GONE
    }

    fun bind(messageThread: MessageThread) {
        threadKey = messageThread.mainMessageId

        val isRead = messageThread.isRead
        // This container is shown only while the thread is unread, and its click reports the
        // thread to the read callback.
        itemView.findViewById<FrameLayout>(R.id.messageThreadMarkUnreadButtonContainer).visibility = if (isRead) View.GONE else View.VISIBLE
        itemView.findViewById<FrameLayout>(R.id.messageThreadMarkUnreadButtonContainer).setOnClickListener { view ->
            onMessageThreadMarkedRead(messageThread)
            // Only the view changes here: the row closes and the unread dot hides at once, while
            // the thread's isRead flag is left to the callback.
            itemView.findViewById<SwipeLayout>(R.id.messageThreadRowSwipeLayout).close(true)
            val unreadDotImage = itemView.findViewById<ImageView>(R.id.messageThreadRowUnreadDotImage)
            unreadDotImage.setVisible(false)
        }
        // Delete only forwards the thread; removing the row is up to the callback's owner.
        itemView.findViewById<FrameLayout>(R.id.messageThreadDeleteButtonContainer).setOnClickListener { view ->
            onMessageThreadRemoved(messageThread)
        }

        val subjectTextView = itemView.findViewById<TextView>(R.id.messageThreadRowSubjectText)
        subjectTextView.text = messageThread.subject

        val timeTextView = itemView.findViewById<TextView>(R.id.messageThreadRowTimeText)
        // Minute resolution means a span under a minute is still shown in minutes, not seconds,
        // and the abbreviated flag keeps the text short.
        timeTextView.text = DateUtils.getRelativeTimeSpanString(messageThread.createdAt.time, Date().time, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE)
        val previewTextView = itemView.findViewById<TextView>(R.id.messageThreadLatestMessagePreviewText)
        previewTextView.text = messageThread.latestBodyPreview

        // determine which image to show: the thread type icon if there is one, else the avatar when a URL is set
        val context = itemView.context
        // The thread's messagableType string picks the icon; a null result means the avatar branch
        // below is tried.
        val threadTypeDrawable = resolveTypeIcon(context, messageThread.messagableType)
        // A type icon takes priority over the avatar. If there is no icon and no avatar URL, the
        // icon is cleared and the avatar hidden, so nothing from the row's previous use stays.
        if (threadTypeDrawable != null) {
            itemView.findViewById<ImageView>(R.id.messageThreadRowIconImage).setImageDrawable(threadTypeDrawable)
            itemView.findViewById<ImageView>(R.id.messageThreadRowIconImage).setVisible(true)
            itemView.findViewById<CircleImageView>(R.id.messageThreadRowAvatarImage).setVisible(false)
        } else if (!TextUtils.isEmpty(messageThread.avatarUrl)) {
            itemView.findViewById<ImageView>(R.id.messageThreadRowIconImage).setVisible(false)
            itemView.findViewById<CircleImageView>(R.id.messageThreadRowAvatarImage).setVisible(true)
            itemView.findViewById<CircleImageView>(R.id.messageThreadRowAvatarImage).loadImage(messageThread.avatarUrl)
        } else {
            itemView.findViewById<ImageView>(R.id.messageThreadRowIconImage).setImageDrawable(null)
            itemView.findViewById<CircleImageView>(R.id.messageThreadRowAvatarImage).setVisible(false)
        }

        // The conversation dot needs more than one message: a count of 2 shows it, 1 or 0 hides
        // it.
        itemView.findViewById<ImageView>(R.id.messageThreadRowUnreadDotImage).setVisible(!messageThread.isRead)
        itemView.findViewById<ImageView>(R.id.messageThreadRowConversationDotImage).setVisible(messageThread.messageCount > 1)

        // multi-select support
        setSelectable(multiSelector.isSelectable())
        setSelected(multiSelector.isSelected(threadKey))
        // In selection mode a tap flips this key in the selector and the check icon together.
        // Otherwise it opens the thread and sets isRead on the model object, so the dot hides now
        // and stays hidden if the same object is bound again.
        itemView.findViewById<CardView>(R.id.messageThreadRowCard).setOnClickListener { view ->
            if (multiSelector.isSelectable()) {
                val selected = multiSelector.isSelected(threadKey)
                multiSelector.setSelected(threadKey, !selected)
                setSelected(!selected)
            } else {
                onMessageThreadClicked(messageThread)
                messageThread.isRead = true
                val unreadDotImage = itemView.findViewById<ImageView>(R.id.messageThreadRowUnreadDotImage)
                unreadDotImage.setVisible(!messageThread.isRead)
            }
        }
        // A long press outside selection mode starts it with this row already selected and returns
        // true to consume the event; once selection mode is on it returns false, leaving the event
        // unconsumed.
        itemView.findViewById<CardView>(R.id.messageThreadRowCard).setOnLongClickListener { view ->
            if (!multiSelector.isSelectable()) {
                multiSelector.setSelectable(true)
                multiSelector.setSelected(threadKey, true)
                setSelected(true)
                true
            } else {
                false
            }
        }
    }

    /**
     * The lint suppression covers AppCompatDrawableManager, which the support library marks as
     * restricted.
     */
    @SuppressLint("RestrictedApi")
    private fun resolveTypeIcon(context: Context, type: String?): Drawable? {
        val icon: Int
        // A null type and CommunityPost both return null so bind falls back to the avatar; any
        // unlisted type, such as "Foo", gets the generic messages icon.
        when (type) {
            null -> return null
            "MaintenanceRequest" -> icon = R.drawable.ic_maintenance
            "Deal" -> icon = R.drawable.ic_market
            "CommunityPost" -> // no type icon; the avatar is used instead
                return null
            "Package" -> icon = R.drawable.ic_package
            "BuildingTile" -> icon = R.drawable.ic_explore
            "Document" -> icon = R.drawable.ic_file
            "Event" -> icon = R.drawable.ic_reservations_small
            "AuthorizedEntrant" -> icon = R.drawable.ic_authorized_entries_dark
            else -> icon = R.drawable.ic_messages
        }

        return AppCompatDrawableManager.get().getDrawable(context, icon)
    }
}
