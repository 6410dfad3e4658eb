package com.garberen.android.ui.home.messages

import android.support.v7.util.DiffUtil
import com.garberen.android.model.MessageThread

/**
 * Tells DiffUtil how to compare two thread lists. Items match by mainMessageId, so two threads
 * with null ids count as the same item. A matched thread is rebound only when its read flag or
 * message count changes.
 */
class MessageThreadDiffCallback(private val oldThreads: List<MessageThread>, private val newThreads: List<MessageThread>) : DiffUtil.Callback() {

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) = oldThreads[oldItemPosition].mainMessageId == newThreads[newItemPosition].mainMessageId

    override fun getOldListSize() = oldThreads.size

    override fun getNewListSize() = newThreads.size

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val old = oldThreads[oldItemPosition]
        val new = newThreads[newItemPosition]
        return old.isRead == new.isRead && old.messageCount == new.messageCount
    }
}
