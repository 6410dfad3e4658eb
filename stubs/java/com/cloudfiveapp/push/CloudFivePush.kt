// Stand-in for the CloudFive push client (com.cloudfiveapp:push). No GCM and no CloudFive service
// here: it keeps the configuration and the registration in memory, and a host or test hands a
// push message to the configured receiver.
package com.cloudfiveapp.push

import android.content.Context

object CloudFivePush {

    @JvmStatic
    var senderId: String? = null
        private set

    @JvmStatic
    var receiver: PushMessageReceiver? = null
        private set

    @JvmStatic
    var isRegistered = false
        private set

    /**
     * The user this device is registered as; null while registered without one or unregistered.
     */
    @JvmStatic
    var userIdentifier: String? = null
        private set

    @JvmStatic
    fun configure(@Suppress("UNUSED_PARAMETER") context: Context, senderId: String, receiver: PushMessageReceiver) {
        this.senderId = senderId
        this.receiver = receiver
    }

    @JvmStatic
    fun isConfigured(): Boolean = receiver != null

    /**
     * Registers this device for pushes, as the given user if there is one.
     */
    @JvmStatic
    @JvmOverloads
    fun register(userIdentifier: String? = null) {
        isRegistered = true
        this.userIdentifier = userIdentifier
    }

    @JvmStatic
    fun unregister(@Suppress("UNUSED_PARAMETER") userIdentifier: String?) {
        isRegistered = false
        this.userIdentifier = null
    }
}
