/*
 * Shows the user's message threads, loading them through MessageThreadsRequest on every resume and
 * on demand, and feeding them to a MessageThreadAdapter. The adapter reports list changes, clicks,
 * mark-read and archive events back through the method references it is given. Multi-selection
 * runs through MultiSelector, which calls this activity back as its SelectionListener; those
 * callbacks start or finish an ActionMode whose menu sends batch mark-read or archive calls. After
 * each batch call gets a response, the threads are reloaded with a forced refresh and the mode is
 * closed. Errors from loading or archiving appear in an indefinite snackbar with a retry action,
 * and the next successful load or archive dismisses it.
 */
package com.garberen.android.ui.home.messages

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.annotation.StringRes
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.view.ActionMode
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.garberen.android.Application
import com.garberen.android.api.SuccessResponse
import com.garberen.android.api.message.ArchiveThreadRequest
import com.garberen.android.api.message.MarkThreadReadRequest
import com.garberen.android.api.message.MessageThreadsRequest
import com.garberen.android.api.message.MessagesApi
import com.garberen.android.api.message.archiveAll
import com.garberen.android.api.message.markAllRead
import com.garberen.android.model.MessageThread
import com.garberen.android.ui.home.NavDrawerActivity
import com.garberen.android.ui.messages.MessageThreadActivity
import com.garberen.android.ui.messages.NewMessageActivity
import com.garberen.android.util.selection.MultiSelector
import com.garberen.android.util.selection.MultiSelectorState
import com.garberen.android.util.selection.SelectionListener
import com.garberen.android.util.orDefault
import com.garberen.android.util.showToast
import com.garberen.android.util.tintMenuIcons
import com.niido.niidomd.R
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MessagesActivity : NavDrawerActivity(), SelectionListener {
    private val messageThreadsApi by lazy { MessagesApi.getApi() }
    /**
     * Lazy and built from multiSelector, which is also lazy, so touching either one first creates
     * both; the four handlers are bound references to this activity's private methods.
     */
    private val adapter by lazy { MessageThreadAdapter(multiSelector, this::onMessageThreadsUpdated, this::onMessageThreadClicked, this::onMessageThreadMarkedRead, this::onMessageThreadArchived) }
    /**
     * Passing this activity as the listener routes selection changes into onSelectionModeChanged
     * and onSelectionChanged below.
     */
    private val multiSelector by lazy { MultiSelector<String>(this) }
    /**
     * Holds the most recent error snackbar so that a later successful load or archive can dismiss
     * it.
     */
    private var snackbar: Snackbar? = null

    /**
     * Non-null only while a selection action mode is open; it stops a second mode being started on
     * top of the first.
     */
    private var actionMode: ActionMode? = null

    override val screenName = "Messages"

    override val snackbarParent: ViewGroup
        get() = findViewById<CoordinatorLayout>(R.id.messagesContainer)

    companion object {
        @JvmStatic
        fun createIntent(context: Context, @StringRes messageRes: Int? = null): Intent {
            return Intent(context, MessagesActivity::class.java).apply {
                messageRes?.let { putExtra("md.extras.snackbar_message", context.getString(it)) }
            }
        }
    }

    override fun onSelectionModeChanged(enabled: Boolean) {
        if (enabled) {
            if (actionMode == null) {
                actionMode = startSupportActionMode(actionModeCallback)
            }
        } else {
            finishActionMode()
        }
    }

    override fun onSelectionChanged() {
        // With three ids selected the mode title becomes "3"; once the count drops to zero the
        // mode is ended instead.
        val selectedCount = multiSelector.getSelectedItems().count()
        if (selectedCount > 0) {
            actionMode?.title = selectedCount.toString()
        } else {
            finishActionMode()
        }
    }

    private fun finishActionMode() {
        // Clearing the field after finish lets onSelectionModeChanged(true) start a fresh mode next
        // time.
        actionMode?.finish()
        actionMode = null
    }

    private val actionModeCallback = object : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            mode.menuInflater.inflate(R.menu.menu_messages_multi_select, menu)
            setActionModeActive(true)
            // The title is set here because this runs inside startSupportActionMode, before its
            // result is stored in actionMode, so onSelectionChanged cannot reach the mode yet.
            mode.title = multiSelector.getSelectedItems().count().toString()
            return true
        }

        // Returning false reports that the menu was not changed.
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu) = false

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            return when (item.itemId) {
                R.id.messagesMultiSelectMarkAsRead -> {
                    markThreadsRead(multiSelector.getSelectedItems())
                    true
                }
                R.id.messagesMultiSelectSelectAll -> {
                    // Hands every id the adapter currently holds to the selector.
                    multiSelector.selectIds(adapter.getThreadIds())
                    true
                }
                R.id.messagesMultiSelectArchiveAll -> {
                    archiveThreads(multiSelector.getSelectedItems())
                    true
                }
                else -> false
            }
        }

        // Runs however the mode ends, whether through finishActionMode or the user closing it, so
        // selection is always switched off with it.
        override fun onDestroyActionMode(mode: ActionMode) {
            multiSelector.setSelectable(false)
            setActionModeActive(false)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_messages)

        // Prepare menu icons.
        findViewById<Toolbar>(R.id.navDrawerToolbar).apply {
            inflateMenu(R.menu.menu_messages)
            tintMenuIcons(menu, ContextCompat.getColor(this@MessagesActivity, R.color.white))
        }

        // Hide the "create" action item if the current user can't create messages.
        val user = Application.getInstance().getCurrentUser()
        findViewById<Toolbar>(R.id.navDrawerToolbar).apply {
            val menuItemAdd = menu.findItem(R.id.messagesMenuAdd)
            // The add item is shown only to users who have the "two_way_messaging" feature; the
            // click handler below relies on that visibility to gate it.
            menuItemAdd.isVisible = user.hasFeature("two_way_messaging")
        }.setOnMenuItemClickListener { menuItem ->
            when(menuItem.itemId) {
                R.id.messagesMenuAdd -> {
                    startActivity(NewMessageActivity.createIntent(this))
                    true
                }
                else -> false
            }
        }

        // Setup Swipe-to-Refresh callback.
        findViewById<SwipeRefreshLayout>(R.id.messageThreadSwipeRefreshLayout).apply {
            // A swipe always forces a refresh, whereas onResume calls loadThreads with
            // forceRefresh false.
            setOnRefreshListener { loadThreads(forceRefresh = true) }
        }

        // Setup RecyclerView.
        findViewById<RecyclerView>(R.id.messageThreadRecycler).apply {
            adapter = this@MessagesActivity.adapter
            attachScrollListener(this)
        }

        savedInstanceState?.let {
            (savedInstanceState.getSerializable("multiselector_state") as? MultiSelectorState<String>)?.let {
                multiSelector.restoreState(it)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloading on each resume picks up changes made in the thread or new-message screens
        // after returning from them.
        loadThreads()
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        outState?.putSerializable("multiselector_state", multiSelector.saveState())
        super.onSaveInstanceState(outState)
    }

    fun refreshThreads() {
        loadThreads(forceRefresh = true)
    }

    private fun loadThreads(forceRefresh: Boolean = false) {
        // Both callbacks below turn the spinner off again, so it never stays on after a request
        // finishes.
        findViewById<SwipeRefreshLayout>(R.id.messageThreadSwipeRefreshLayout).apply { isRefreshing = true }
        // On success the unread count is the number of threads not marked read; for example, five
        // threads with two unread give 2.
        MessageThreadsRequest.fetch(forceRefresh, success = { messageThreads ->
            snackbar?.dismiss()
            findViewById<SwipeRefreshLayout>(R.id.messageThreadSwipeRefreshLayout).apply { isRefreshing = false }
            updateMessageUnreadCount(messageThreads.count { !it.isRead })
            adapter.submitThreads(messageThreads)
        }, failure = { _, error, _, _ ->
            findViewById<SwipeRefreshLayout>(R.id.messageThreadSwipeRefreshLayout).apply { isRefreshing = false }
            snackbar = buildSnackbar(error.orDefault(getString(R.string.error_refreshing_messages)))
                    .apply { setAction(R.string.retry) { loadThreads(forceRefresh = true) } }
            snackbar?.show()
        })
    }

    private fun onMessageThreadsUpdated(messageThreads: List<MessageThread>) {
        // The empty-state text is shown only when the list passed in is empty and is hidden
        // otherwise.
        findViewById<TextView>(R.id.messageThreadNoThreadsText)
                .visibility = if (messageThreads.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun onMessageThreadClicked(messageThread: MessageThread) {
        startActivity(MessageThreadActivity.createIntent(this, messageThread))
    }

    private fun onMessageThreadMarkedRead(messageThread: MessageThread) {
        // The `!!` throws if the thread has no main message id; the request is made with that
        // message id rather than a thread id.
        val messageId = messageThread.mainMessageId!!
        // Only a success handler is given, and on success the list is reloaded with a forced
        // refresh.
        MarkThreadReadRequest.markRead(messageId, success = {
            loadThreads(forceRefresh = true)
        })
    }

    private fun onMessageThreadArchived(messageThread: MessageThread) {
        // On success the row is removed locally before the forced reload, so it disappears without
        // waiting for the new list.
        ArchiveThreadRequest.archive(messageThread, success = {
            snackbar?.dismiss()
            adapter.removeThread(messageThread)
            loadThreads(forceRefresh = true)
        }, failure = { _, error, _, _ ->
            snackbar = buildSnackbar(error.orDefault(getString(R.string.error_archiving_message_thread)))
                    .apply { setAction(R.string.retry) { onMessageThreadArchived(messageThread) }}
            snackbar?.show()
        })
    }

    private fun markThreadsRead(threadIds: List<String>) {
        findViewById<SwipeRefreshLayout>(R.id.messageThreadSwipeRefreshLayout).apply { isRefreshing = true }
        // Retrofit calls onResponse for any HTTP reply, including error statuses, and onFailure
        // only when no usable response arrives.
        messageThreadsApi.markAllRead(threadIds).enqueue(object : Callback<SuccessResponse> {
            override fun onResponse(call: Call<SuccessResponse>, response: Response<SuccessResponse>) {
                // The reload clears the spinner when it finishes, so this path does not clear it
                // directly.
                loadThreads(forceRefresh = true)
                finishActionMode()
            }

            override fun onFailure(call: Call<SuccessResponse>, t: Throwable) {
                // On failure the action mode stays open, so the same selection can be tried again.
                findViewById<SwipeRefreshLayout>(R.id.messageThreadSwipeRefreshLayout).apply { isRefreshing = false }
                showToast()
            }
        })
    }

    private fun archiveThreads(threadIds: List<String>) {
        findViewById<SwipeRefreshLayout>(R.id.messageThreadSwipeRefreshLayout).apply { isRefreshing = true }
        // Follows the same flow as markThreadsRead: reload and close the mode on any response, or
        // stop the spinner and show a toast on failure.
        messageThreadsApi.archiveAll(threadIds).enqueue(object : Callback<SuccessResponse> {
            override fun onResponse(call: Call<SuccessResponse>, response: Response<SuccessResponse>) {
                loadThreads(forceRefresh = true)
                finishActionMode()
            }

            override fun onFailure(call: Call<SuccessResponse>, t: Throwable) {
                findViewById<SwipeRefreshLayout>(R.id.messageThreadSwipeRefreshLayout).apply { isRefreshing = false }
                showToast()
            }
        })
    }

    private fun buildSnackbar(message: String): Snackbar {
        // LENGTH_INDEFINITE keeps the snackbar shown until it is dismissed, which is why it is
        // kept in the snackbar field.
        return Snackbar.make(findViewById(R.id.messageThreadRecycler), message, Snackbar.LENGTH_INDEFINITE)
                .apply { setActionTextColor(ContextCompat.getColor(this@MessagesActivity, R.color.white)) }
    }
}
