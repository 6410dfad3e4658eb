/*
 * Shows one message thread as a scrolling list and lets the user reply to it. The intent carries
 * either a serialized thread or a message id. A bare id, or a thread that already has a main
 * message id, is fetched fresh from the server; a thread without one is a new conversation and is
 * bound as it is. bindThread fills the adapter, sets the toolbar and reply controls, and wires
 * both the editor's key action and the send button to postReply. A reply to an existing thread
 * appends the returned message, while the first reply of a new conversation rebinds the whole
 * thread the server returns.
 */
package com.garberen.android.ui.messages

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.text.TextUtils
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager

import com.cloudfiveapp.push.GCMIntentService
import com.garberen.android.Application
import com.garberen.android.api.ApiRequest
import com.garberen.android.api.RetrySnackbarCallback
import com.garberen.android.api.community.ReplyToPost
import com.garberen.android.api.maintenance.MaintenanceReplyRequest
import com.garberen.android.api.message.GetMessageThreadRequest
import com.garberen.android.api.message.MarkThreadReadRequest
import com.garberen.android.api.message.ReplyToMessageThreadRequest
import com.garberen.android.messagable.CommunityPost
import com.garberen.android.messagable.MaintenanceRequestMessagable
import com.garberen.android.model.Message
import com.garberen.android.model.MessageThread
import com.garberen.android.ui.messages.cards.MessageListAdapter
import com.garberen.android.util.CrashReporter
import com.garberen.android.util.TrackedActivity
import com.niido.niidomd.R

import kotlinx.android.synthetic.main.activity_message_thread.*

import org.json.JSONObject

class MessageThreadActivity : TrackedActivity()
{
    override val screenName = "Message Thread"

    companion object
    {
        // The extra key here must match the one onCreate reads back with getSerializable.
        fun createIntent(context: Context, messageThread : MessageThread) : Intent
        {
            return Intent(context, MessageThreadActivity::class.java).putExtra("messageThread", messageThread)
        }

        // Used when only an id is known; onCreate loads the thread from the server for this id.
        fun createIntent(context: Context, messageId : String) : Intent
        {
            return Intent(context, MessageThreadActivity::class.java).putExtra("messageId", messageId)
        }

    }

    /**
     * Set by each bindThread call and read only for the crash report in scrollToLatestMessage; a
     * new conversation leaves it null.
     */
    private var threadId: String? = null
    private val adapter = MessageListAdapter()


    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message_thread)

        messagesRecycler.adapter = adapter

        // When the recycler's bottom edge moves up, for example from 1200 to 700 as the keyboard
        // opens, the scroll waits 100 ms so the latest message stays visible once layout settles.
        messagesRecycler.addOnLayoutChangeListener { _, _, _, _, bottom, _, _, _, oldBottom ->
            if (bottom < oldBottom)
            {
                messagesRecycler.postDelayed({ scrollToLatestMessage() }, 100)
            }
        }

        val extras = intent.extras
        // Without extras there is nothing to show, so the case is logged and the screen closes
        // before any view is bound.
        if (extras == null || extras.isEmpty)
        {
            CrashReporter.logMessage("MessageThreadActivity received no extras")
            finish()
            return
        }
        // The thread branch is checked first, so if both extras were present the serialized thread
        // wins over the id.
        val thread = extras.getSerializable("messageThread") as? MessageThread
        val messageId = extras.getString("messageId")
        when
        {
            thread != null ->
            {
                // bindThread if this is a new message
                val mainMessageId = thread.mainMessageId
                // An existing thread is reloaded instead of shown from the extra, so messages and
                // read state come from the server.
                if (mainMessageId != null)
                {
                    loadThread(mainMessageId)
                }
                else
                {
                    bindThread(thread)
                }
            }

        // we'll sometimes hit this case when opening from a push notification 
            messageId != null ->
            {
                // This path is reached from push notifications, so the pending message
                // notification is cleared before loading.
                GCMIntentService.clearMessagesNotification(this)
                loadThread(messageId)
            }
            else ->
            {
                // Extras were present, but neither key held a usable value.
                finish()
            }
        }
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        return if (item.itemId == android.R.id.home)
        {
            onBackPressed()
            true
        }
        else
        {
            super.onOptionsItemSelected(item)
        }
    }

    private fun bindThread(thread: MessageThread)
    {
        // This may be null for a new conversation; the first reply then rebinds with the server's
        // thread, which sets it.
        threadId = thread.mainMessageId
        adapter.setMessages(thread.messages, thread.messagable)

        basicToolbar.title = thread.semiAnonymousName ?: getString(R.string.title_activity_message_thread_new_message)
        basicToolbar.setNavigationOnClickListener { onBackPressed() }

        // Both checks are needed to show the editor. The listeners below depend only on canReply,
        // but the controls they attach to stay hidden unless the feature check also passes.
        if (thread.canReply && Application.instance.currentUser.hasFeature("two_way_messaging"))
        {
            replyEditText.visibility = View.VISIBLE
            sendButton.visibility = View.VISIBLE
            cannotReplyText.visibility = View.GONE
        }
        else
        {
            replyEditText.visibility = View.GONE
            sendButton.visibility = View.GONE
            cannotReplyText.visibility = View.VISIBLE
        }


        if (thread.canReply)
        {

            // A null main message id means no conversation exists yet, so the hint invites the
            // user to start one.
            if (thread.mainMessageId == null)
            {
                replyEditText.setHint(R.string.hint_start_conversation_directly)
            }
            else
            {
                replyEditText.hint = ""
            }

            // Only a key-down event with non-empty text sends. A null event or any other action
            // returns false, so the system handles it.
            replyEditText.setOnEditorActionListener { _, _, event ->
                if (event != null && event.action == KeyEvent.ACTION_DOWN)
                {
                    val replyText = readReplyText()
                    if (!TextUtils.isEmpty(replyText))
                    {
                        postReply(thread, replyText)
                        clearReplyEditor()
                        true
                    }
                    else
                    {
                        false
                    }
                }
                else
                {
                    false
                }
            }

            sendButton.setOnClickListener {
                val replyText = readReplyText()
                if (!TextUtils.isEmpty(replyText))
                {
                    postReply(thread, replyText)
                    clearReplyEditor()
                }
            }
        }

        // Each bind ends at the newest message, including rebinds after the first reply.
        scrollToLatestMessage()

    }

    private fun clearReplyEditor()
    {
        replyEditText.setText("")
    }


    private fun scrollToLatestMessage()
    {
        // This is the last adapter position; an empty adapter gives -1.
        val scrollTo = adapter.itemCount - 1
        try
        {
            messagesRecycler.smoothScrollToPosition(scrollTo)
        }
        catch(e: IllegalArgumentException)
        {
            // On an illegal position the thread id, target and adapter description are logged,
            // then the exception is rethrown, so the crash still happens with that context
            // attached.
            val info = adapter.describe()
            CrashReporter.logMessage("Exception scrolling to position",
                    extraInformation = mapOf("messageThreadId" to (threadId ?: "no thread set"),
                            "scrollTo" to scrollTo.toString(),
                            "info" to info)
            )
            throw e
        }
    }

    /**
     * skipCache forces a network fetch, so a thread opened from a notification shows replies that
     * arrived since the last load.
     */
    private fun loadThread(messageThreadId: String)
    {
        GetMessageThreadRequest(messageThreadId,

                object : ApiRequest.Callback
                {
                    override fun onSuccess(jsonResult: JSONObject)
                    {
                        val jsonObject = jsonResult.getJSONObject("message_thread")
                        val thread = MessageThread(jsonObject)
                        bindThread(thread)
                        // If the thread is unread, the read request's callback lowers the user's
                        // unread count by one. This relies on the loaded thread having a main
                        // message id.
                        if (!thread.isRead)
                        {
                            MarkThreadReadRequest.markRead(thread.mainMessageId!!) {
                                Application.instance.currentUser.unreadMessageCount--
                            }
                        }
                    }

                    override fun onFailure(code: Int?, message: String?, request: ApiRequest, response: JSONObject?)
                    {
                        // The snackbar stays until the user acts, and its retry resends the same
                        // request object.
                        val snackbar = with(Snackbar.make(messageThreadCoordinatorLayout, R.string.error_getting_message_thread, Snackbar.LENGTH_INDEFINITE)) {
                            setAction(R.string.retry) { request.send() }
                            setActionTextColor(android.support.v4.content.ContextCompat.getColor(this@MessageThreadActivity, android.R.color.white))
                            this
                        }
                        snackbar.show()
                    }

                })
                .skipCache()
                .send()
    }

    private fun postReply(thread: MessageThread, replyText: String)
    {

        // The keyboard is hidden first, using the focused view's window token; nothing happens if
        // no view has focus.
        val view = this.currentFocus
        if (view != null)
        {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }

        // With no thread yet, the request is chosen by messagableType, and messagable is cast to
        // the matching class.
        if (thread.mainMessageId == null)
        {
            when (thread.messagableType)
                {
                    "CommunityPost" -> ReplyToPost(thread.messagable as CommunityPost, replyText, object : RetrySnackbarCallback(messageThreadCoordinatorLayout)
                    {
                        override fun onSuccess(jsonResult: JSONObject)
                        {
                            // The server answers with the created thread, and binding it replaces
                            // the adapter contents and reattaches the reply listeners with the new
                            // thread.
                            val jsonObject = jsonResult.getJSONObject("message_thread")
                            bindThread(MessageThread(jsonObject))
                        }
                    })
                        .send()

                    "MaintenanceRequest" -> MaintenanceReplyRequest(
                            (thread.messagable as MaintenanceRequestMessagable).messagableId,
                            replyText,
                            object : RetrySnackbarCallback(messageThreadCoordinatorLayout)
                            {
                                override fun onSuccess(jsonResult: JSONObject)
                                {
                                    val jsonObject = jsonResult.getJSONObject("message_thread")
                                    bindThread(MessageThread(jsonObject))
                                }
                            })
                            .send()

                    else -> CrashReporter.logMessage("Unknown messagable type ${thread.messagableType}", "error")
                }
        }
        else
        {
            // For an existing thread, the server returns just the new message, which is appended
            // and scrolled to rather than reloading the thread.
            ReplyToMessageThreadRequest(thread, replyText, object : RetrySnackbarCallback(messageThreadCoordinatorLayout)
            {
                override fun onSuccess(jsonResult: JSONObject)
                {
                    val jsonObject = jsonResult.getJSONObject("message")
                    adapter.addMessage(Message(jsonObject))
                    scrollToLatestMessage()
                }
            })
                    .send()
        }
    }

    /**
     * The text is not trimmed, so whitespace-only input counts as non-empty for the
     * TextUtils.isEmpty checks.
     */
    private fun readReplyText(): String
    {
        return replyEditText.text.toString()
    }
}
