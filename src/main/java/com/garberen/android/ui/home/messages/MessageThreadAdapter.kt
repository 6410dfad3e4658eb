/*
 * Keeps a RecyclerView of message threads up to date, computing each DiffUtil diff on a background
 * thread and applying the result on the thread that submitted it. Lists wait in pendingUpdates and
 * are diffed one at a time in submission order. When a diff finishes, finishUpdate dequeues its
 * list, swaps it in, notifies the RecyclerView and starts diffing the next queued list. Because
 * computeDiffAsync creates a Handler, submitThreads must be called from a thread that has a
 * Looper.
 */
package com.garberen.android.ui.home.messages

import android.os.Handler
import android.support.v7.util.DiffUtil
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.garberen.android.model.MessageThread
import com.garberen.android.util.selection.MultiSelector
import com.garberen.android.util.inflate
import com.niido.niidomd.R
import java.util.ArrayDeque
import java.util.Queue

class MessageThreadAdapter(
        private val multiSelector: MultiSelector<String>,
        private val onMessageThreadsUpdated: (updatedMessageThreads: List<MessageThread>) -> Unit,
        private val onMessageThreadClicked: (messageThread: MessageThread) -> Unit,
        private val onMessageThreadMarkedRead: (messageThread: MessageThread) -> Unit,
        private val onMessageThreadRemoved: (messageThread: MessageThread) -> Unit
) : RecyclerView.Adapter<MessageThreadViewHolder>() {

    /**
     * The head of the queue is the list whose diff is running, and the queue is empty only when no
     * diff is running. For example, if A, B and C are submitted quickly, A is diffed first, then B
     * against A, then C against B.
     */
    private val pendingUpdates: Queue<List<MessageThread>> = ArrayDeque<List<MessageThread>>()
    private var messageThreads = listOf<MessageThread>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageThreadViewHolder {
        return MessageThreadViewHolder(parent.inflate(R.layout.message_thread_list_row), multiSelector, onMessageThreadClicked, onMessageThreadMarkedRead, onMessageThreadRemoved)
    }

    override fun onBindViewHolder(holder: MessageThreadViewHolder, position: Int) {
        holder.bind(messageThreads[position])
        multiSelector.registerViewHolder(holder)
    }

    override fun getItemCount() = messageThreads.size

    fun removeThread(messageThread: MessageThread) {
        // Threads are matched by mainMessageId, so every thread sharing that id is removed,
        // including those with a null id when the given id is null. The removal starts from the
        // last submitted list, so updates still waiting to be applied are kept.
        submitThreads((pendingUpdates.lastOrNull() ?: messageThreads).filter { it.mainMessageId != messageThread.mainMessageId })
    }

    /**
     * Reflects only the applied list, so ids in updates still waiting in the queue are left out.
     */
    fun getThreadIds() = messageThreads.mapNotNull { it.mainMessageId }

    fun submitThreads(newMessageThreads: List<MessageThread>) {
        // Only one diff runs at a time; later updates wait in the queue
        pendingUpdates.add(newMessageThreads)
        if (pendingUpdates.size > 1) return
        computeDiffAsync(newMessageThreads)
    }

    private fun computeDiffAsync(updatedMessageThreads: List<MessageThread>) {
        // This snapshot stays the diff's base because messageThreads changes only in applyUpdate,
        // which runs after this diff completes.
        val oldThreads = messageThreads
        // The Handler binds to the calling thread's Looper, so finishUpdate and every change to
        // the adapter run back on that thread.
        val handler = Handler()

        Thread {
            val diffResult = DiffUtil.calculateDiff(MessageThreadDiffCallback(oldThreads, updatedMessageThreads))
            handler.post { finishUpdate(updatedMessageThreads, diffResult) }
        }.start()
    }

    private fun finishUpdate(updatedMessageThreads: List<MessageThread>, calculatedDiff: DiffUtil.DiffResult) {
        pendingUpdates.remove()
        applyUpdate(updatedMessageThreads, calculatedDiff)
        if (pendingUpdates.size > 0) computeDiffAsync(pendingUpdates.peek())
    }

    private fun applyUpdate(updatedMessageThreads: List<MessageThread>, calculatedDiff: DiffUtil.DiffResult) {
        messageThreads = updatedMessageThreads
        // The list is swapped before dispatching so that getItemCount and binding already see the
        // new data during the notifications.
        calculatedDiff.dispatchUpdatesTo(this)
        onMessageThreadsUpdated(messageThreads)
    }
}
