package com.garberen.android.push

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import com.cloudfiveapp.push.CloudFivePush

/**
 * Sets up and interfaces with pushes.
 */
@SuppressLint("LogNotTimber")
object PushManager {

    /**
     * Configures CloudFive

     * @param context The context
     */
    @JvmStatic
    fun initialize(context: Context) {
        // Set up CloudFive
        val appContext = context.applicationContext
        // The handler gets the application context so it does not hold onto a shorter-lived
        // context passed in.
        val pushHandler = PushMessageHandler(appContext)
        // Must run before register or unregister, which skip their work while CloudFive reports it
        // is not configured.
        CloudFivePush.configure(context.applicationContext, "YOUR_GCM_SENDER_ID", pushHandler)
        CloudFivePush.register()
    }

    /**
     * Registers for messages as a user with the specified name.

     * @param userIdentifier The unique identifier for the user
     */
    @JvmStatic
    fun register(userIdentifier: String) {
        // Guard keeps register a logged no-op when initialize has not configured CloudFive.
        if (CloudFivePush.isConfigured()) {
            Log.i("VB/PushManager", "Registering for CloudFive as $userIdentifier")
            CloudFivePush.register(userIdentifier)
        } else {
            Log.i("VB/PushManager", "Not registering CloudFive since it is not configured.")
        }
    }

    /**
     * Unregisters for messages.

     * @param userIdentifier The unique identifier for the user
     */
    @JvmStatic
    fun unregister(userIdentifier: String?) {
        // Same guard as register; the identifier may be null and is passed through unchanged.
        if (CloudFivePush.isConfigured()) {
            Log.i("VB/PushManager", "Unregistering from CloudFive as $userIdentifier")
            CloudFivePush.unregister(userIdentifier)
        } else {
            Log.i("VB/PushManager", "Not unregistering CloudFive since it is not configured.")
        }
    }
}
