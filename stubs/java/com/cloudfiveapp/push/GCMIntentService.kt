// Stand-in for the CloudFive push client's (com.cloudfiveapp:push) GCMIntentService; only its
// notification clearing is used.
package com.cloudfiveapp.push

import android.app.NotificationManager
import android.content.Context

class GCMIntentService {

    companion object {
        /** Messages notifications are posted under the app's label as tag, with this id. */
        const val MESSAGES_NOTIFICATION_ID = 415

        @JvmStatic
        fun clearMessagesNotification(context: Context) {
            val tag = context.applicationInfo.loadLabel(context.packageManager).toString()
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancel(tag, MESSAGES_NOTIFICATION_ID)
        }
    }
}
