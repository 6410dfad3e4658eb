// Stand-in for the CloudFive push client's (com.cloudfiveapp:push) message receiver interface.
package com.cloudfiveapp.push

import android.content.Intent

/**
 * Gets each push message; its extras hold the payload as sent.
 */
interface PushMessageReceiver {
    fun onPushMessageReceived(intent: Intent?)
}
