package com.garberen.android.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.support.v4.content.LocalBroadcastManager
import com.cloudfiveapp.push.PushMessageReceiver
import com.garberen.android.Application
import com.garberen.android.api.ApiRequest
import com.garberen.android.ui.home.myunit.HomeActivity
import com.garberen.android.ui.leaserenewal.LeaseRenewalChooseTermActivity
import com.garberen.android.ui.messages.MessageThreadActivity
import com.garberen.android.util.CrashReporter
import com.niido.niidomd.R
import org.json.JSONException
import org.json.JSONObject

/**
 * Handles push messages.
 */
class PushMessageHandler(context: Context) : PushMessageReceiver {

    private val appContext = context.applicationContext
    private val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    init {
        // From Android 8 a notification is shown only on a registered channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(NotificationChannel("com.garberen.android.channels.MESSAGE",
                appContext.getString(R.string.notification_channel_messages), NotificationManager.IMPORTANCE_DEFAULT))
        }
    }

    /**
     * Returns early with no notification when the intent has no extras or no user is signed in.
     */
    override fun onPushMessageReceived(intent: Intent?) {
        val bundle = intent?.extras ?: return
        val user = Application.getInstance().currentUser ?: return

        val data = bundle.getString("data")
        // Malformed data JSON is reported and treated as absent, so the push still falls back to
        // opening the home screen.
        val dataJson: JSONObject? = data?.let {
            try {
                JSONObject(it)
            } catch (e: JSONException) {
                CrashReporter.logException(e, "error")
                null
            }
        }
        val messageId = dataJson?.optString("message_id", null)
        val messageType = dataJson?.optString("message_type", null)

        // Open lease renewal if requested
        var openIntent: Intent? = null
        // A lease renewal reminder takes priority over any message id in the same payload.
        if (messageType == "lease_renewal_reminder") {
            openIntent = LeaseRenewalChooseTermActivity.createIntent(appContext)
                .apply { addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP) }
        } else if (messageId != null) {
            // Build intent to open requested thread
            openIntent = MessageThreadActivity.createIntent(appContext, messageId)
                .apply { addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP) }
        }
        // Build intent to just open the app if we don't recognize the push
        if (openIntent == null) {
            // Opens the app with no extra flags when the push type is not recognized.
            openIntent = HomeActivity.createIntent(appContext)
        }

        // Update the user's unread message count
        user.setUnreadMessageCount(user.getUnreadMessageCount() + 1)
        // Cached thread list is dropped so the new message shows on the next fetch.
        ApiRequest.clearCache("message_threads.json")

        // Notify other components that the unread message count has changed
        val unreadCountIntent =
            Intent("com.garberen.android.broadcast_event_update_unread_message_count")
        // Listeners such as badges refresh from the updated count.
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(unreadCountIntent)

        val appName = appContext.getString(R.string.app_name)

        // Get components of message to display
        var messageTitle: String? = bundle.getString("message")
        var messageBody: String? = bundle.getString("alert")

        // Bail if we don't have anything to display
        if (messageTitle == null && messageBody == null) {
            return
        }

        // If there is only a title, assume that's the message and insert a generic message header
        if (messageTitle == null) {
            messageTitle = appContext.getString(R.string.notification_title_new_message)
        } else {
            val messageHeader = messageTitle
            messageTitle = messageBody
            messageBody = messageHeader
        }
        // Reached when a header exists but the alert is missing; the app name then becomes the
        // title.
        if (messageTitle == null) {
            messageTitle = appName
        }

        // Show a notification to indicate the new message

        val pendingIntent = PendingIntent.getActivity(appContext, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        // Set up the notification
        val builder = NotificationCompat.Builder(appContext, "com.garberen.android.channels.MESSAGE")
            .setContentTitle(messageTitle)
            .setContentText(messageBody)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setSmallIcon(appContext.applicationInfo.icon)
            .setWhen(System.currentTimeMillis())
            .setTicker(messageTitle)
            .setStyle(NotificationCompat.BigTextStyle().bigText(messageBody))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)

        // Get message count
        val msgCntStr = bundle.getString("msgcnt")
        // Throws NumberFormatException if msgcnt is not an integer.
        if (msgCntStr != null) {
            builder.setNumber(Integer.parseInt(msgCntStr))
        }

        // Show the notification!
        notificationManager.notify(appName, 415, builder.build())
    }
}
