/*
 * Feeds a conversation list in which an optional messagable card sits at position 0 and the
 * messages follow it, each offset by messagableCount. getItemViewType picks an integer type from
 * the card's messagableType or from the message's fromMe flag. onCreateViewHolder inflates the
 * layout for that type, and onBindViewHolder hands each holder either its message or the cast
 * card. setMessages replaces both sources and redraws everything, while addMessage appends one
 * message at the end.
 */
package com.garberen.android.ui.messages.cards

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.garberen.android.messagable.BuildingTileMessagable
import com.garberen.android.messagable.CommunityPost
import com.garberen.android.messagable.DealMessagable
import com.garberen.android.messagable.Document
import com.garberen.android.messagable.EventMessagable
import com.garberen.android.messagable.MaintenanceRequestMessagable
import com.garberen.android.messagable.Messagable
import com.garberen.android.messagable.ExpiringMessagable
import com.garberen.android.model.Message
import com.garberen.android.util.inflate
import com.niido.niidomd.R
import java.util.concurrent.TimeUnit

class MessageListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var messagable: Messagable? = null
    private var messages = emptyList<Message>()

    /**
     * Either 0 or 1, and subtracted from adapter positions to get message indexes. With a card
     * present, position 3 maps to messages[2].
     */
    private val messagableCount get() = if (messagable != null) 1 else 0

    override fun getItemCount(): Int = messages.size + messagableCount

    // View types: 0 and 1 are messages from me and from them, 2 to 8 are messagable cards
    override fun getItemViewType(position: Int): Int {
        // Copied to a local so the null check smart-casts. Any type string outside the seven
        // listed ones throws.
        val messagableValue = messagable
        if (messagableValue != null && position == 0) {
            return when(messagableValue.messagableType) {
                "Survey" -> 8
                "BuildingTile" -> 7
                "MaintenanceRequest" -> 5
                "Deal" -> 6
                "Event" -> 4
                "Document" -> 3
                "CommunityPost" -> 2
                else -> throw RuntimeException("Unsupported Messagable type: ${messagableValue.messagableType}")
            }
        }

        return when (getMessage(position).fromMe) {
            true  -> 0
            false -> 1
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        2 -> CommunityPostViewHolder(parent.inflate(R.layout.messagable_community_post_card_layout))
        7 -> BuildingTileViewHolder(parent.inflate(R.layout.messagable_building_tile_card_layout))
        3 -> DocumentViewHolder(parent.inflate(R.layout.messagable_document_card_layout))
        6 -> DealViewHolder(parent.inflate(R.layout.messagable_deal_card_layout))
        4 -> EventViewHolder(parent.inflate(R.layout.messagable_event_card_layout))
        5 -> MaintenanceRequestViewHolder(parent.inflate(R.layout.messagable_maintenance_request_card_layout))
        8 -> SurveyViewHolder(parent.inflate(R.layout.messagable_survey_card_layout))
        0 -> FromMeViewHolder(parent.inflate(R.layout.row_message_from_me))
        1 -> FromThemViewHolder(parent.inflate(R.layout.row_message_from_them))
        else -> throw IllegalStateException("Unknown viewType: $viewType")
    }

    /**
     * The casts assume that the card's class matches its messagableType string. If they disagree,
     * a ClassCastException is thrown.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is FromMeViewHolder -> holder.bind(getMessage(position), shouldShowTimestamp(position))
            is FromThemViewHolder -> holder.bind(getMessage(position), shouldShowTimestamp(position))
            is SurveyViewHolder -> holder.bind(messagable as ExpiringMessagable)
            is CommunityPostViewHolder -> holder.bind(messagable as CommunityPost)
            is BuildingTileViewHolder -> holder.bind(messagable as BuildingTileMessagable)
            is DocumentViewHolder -> holder.bind(messagable as Document)
            is DealViewHolder -> holder.bind(messagable as DealMessagable)
            is EventViewHolder -> holder.bind(messagable as EventMessagable)
            is MaintenanceRequestViewHolder -> holder.bind(messagable as MaintenanceRequestMessagable)
        }
    }

    fun setMessages(newMessages: List<Message>, newMessagable: Messagable?) {
        messages = newMessages
        messagable = newMessagable
        // A full refresh is used because adding or removing the card shifts every message
        // position.
        notifyDataSetChanged()
    }

    fun addMessage(message: Message) {
        messages = messages + message
        // itemCount - 1 already counts the card, so this is the position of the newly appended
        // message.
        notifyItemInserted(itemCount - 1)
    }

    fun describe(): String = "messages size: ${messages.size}; messagable present?: ${messagable != null}"

    private fun getMessage(position: Int): Message = messages[position - messagableCount]

    /**
     * Hides the label when the next later message from the same sender is stamped within an hour.
     * For mine at 10:00, theirs at 10:10 and mine at 10:40, the 10:00 row gets no label, while the
     * 10:40 row gets one because no later message of mine follows it. A later message with an
     * earlier stamp gives a negative gap, which also hides the label. Each call scans the rest of
     * the list.
     */
    private fun shouldShowTimestamp(position: Int): Boolean {
        val index = position - messagableCount
        val message = messages[index]
        val nextMessageFromSame = messages.drop(index + 1).firstOrNull { it.fromMe == message.fromMe }
        if (nextMessageFromSame != null && nextMessageFromSame.createdAt.time - message.createdAt.time < HOUR_MILLIS) {
            return false
        }
        return true
    }

    companion object {
        /**
         * Equals 3,600,000 ms.
         */
        private val HOUR_MILLIS = TimeUnit.MILLISECONDS.convert(1, TimeUnit.HOURS)
    }
}
