/*
 * Models a conversation thread that is built empty, around an existing Messagable, or from a
 * server JSON object. The JSON constructor reads the nested "messagable" object and picks its
 * concrete class from "messagable_type": five types are decoded through Gson with type tokens, two
 * through their own JSONObject constructors. The thread's messages are parsed in array order into
 * Message objects. Threads order newest first through compareTo.
 */
package com.garberen.android.model

import com.google.gson.reflect.TypeToken
import com.garberen.android.Application
import com.garberen.android.messagable.BuildingTileMessagable
import com.garberen.android.messagable.CommunityPost
import com.garberen.android.messagable.DealMessagable
import com.garberen.android.messagable.Document
import com.garberen.android.messagable.EventMessagable
import com.garberen.android.messagable.ExpiringMessagable
import com.garberen.android.messagable.MaintenanceRequestMessagable
import com.garberen.android.messagable.Messagable
import com.garberen.android.util.GsonHolder
import org.json.JSONObject
import java.io.Serializable
import java.util.Date

class MessageThread : Serializable, Comparable<MessageThread> {
    val createdAt: Date
    val messageCount: Int
    val messages: List<Message>
    val subject: String?
    val latestBodyPreview: String?
    val semiAnonymousName: String?
    val avatarUrl: String?
    var messagable: Messagable? = null
        /**
         * Set only by the constructors; stays null when the JSON has no messagable object or its
         * type is not recognised.
         */
        private set
    private val messagableId: String?
    val messagableType: String?
    var isRead: Boolean = false
    var canReply: Boolean = false
    var mainMessageId: String? = null

    @Suppress("unused")
    constructor() {
        createdAt = Date()
        messageCount = 0
        messages = ArrayList<Message>()
        subject = null
        latestBodyPreview = null
        semiAnonymousName = null
        avatarUrl = null
        messagableId = null
        messagableType = null
    }

    /**
     * The thread holds the given messagable and copies its id and type; createdAt is the local
     * current time, not a server value.
     */
    constructor(messagable: Messagable) {
        createdAt = Date()
        messageCount = 0
        messages = ArrayList<Message>()
        subject = null
        latestBodyPreview = null
        semiAnonymousName = null
        avatarUrl = null

        this.messagable = messagable
        this.messagableId = messagable.messagableId
        this.messagableType = messagable.messagableType
    }

    /**
     * Keys read with get* throw JSONException when they are missing, while "messagable" and
     * "messages" are optional through opt*.
     */
    constructor(jsonObject: JSONObject) {
        val messagableJson = jsonObject.optJSONObject("messagable")
        if (messagableJson != null) {
            // Inside the messagable object, "id" and "messagable_type" are required, but
            // avatar_url uses optString, so a missing avatar does not throw.
            messagableId = messagableJson.getString("id")
            messagableType = messagableJson.getString("messagable_type")
            avatarUrl = messagableJson.optString("avatar_url")
            // Example: type "Deal" re-parses the object's JSON text into a DealMessagable, and
            // "Survey" yields an ExpiringMessagable; an unknown type gives null while messagableId
            // and messagableType stay set.
            val messagable = when (messagableType) {
                "BuildingTile" -> GsonHolder.get().fromJson<BuildingTileMessagable>(messagableJson.toString(), BuildingTileTypeToken().type)
                "Deal" -> GsonHolder.get().fromJson<DealMessagable>(messagableJson.toString(), DealTypeToken().type)
                "Event" -> GsonHolder.get().fromJson<EventMessagable>(messagableJson.toString(), EventTypeToken().type)
                "MaintenanceRequest" -> GsonHolder.get().fromJson<MaintenanceRequestMessagable>(messagableJson.toString(), MaintenanceRequestTypeToken().type)
                "Survey" -> GsonHolder.get().fromJson<ExpiringMessagable>(messagableJson.toString(), SurveyTypeToken().type)
                "CommunityPost" -> CommunityPost(messagableJson)
                "Document" -> Document(messagableJson)
                else -> null
            }
            this.messagable = messagable
        } else {
            avatarUrl = null
            messagableId = null
            messagableType = null
        }

        subject = jsonObject.getString("subject")
        latestBodyPreview = jsonObject.getString("latest_body_preview")
        semiAnonymousName = jsonObject.getString("semi_anonymous_name")
        // The string must match the application's server date format.
        createdAt = parseDate(jsonObject.getString("created_at"))
        messageCount = jsonObject.getInt("message_count")
        isRead = jsonObject.getBoolean("read")
        canReply = jsonObject.getBoolean("can_reply")
        mainMessageId = jsonObject.getString("main_message_id")
        // message_count is stored as sent and is not compared with the number of parsed messages.
        val messagesJson = jsonObject.optJSONArray("messages")
        messages = if (messagesJson != null) {
            (0 until messagesJson.length()).map { Message(messagesJson.getJSONObject(it)) }
        } else emptyList()
    }

    /**
     * Subclassing TypeToken keeps the generic type, which Gson needs to know which class to build.
     */
    private class BuildingTileTypeToken : TypeToken<BuildingTileMessagable>()
    private class DealTypeToken : TypeToken<DealMessagable>()
    private class EventTypeToken : TypeToken<EventMessagable>()
    private class MaintenanceRequestTypeToken : TypeToken<MaintenanceRequestMessagable>()
    private class SurveyTypeToken : TypeToken<ExpiringMessagable>()

    override fun compareTo(other: MessageThread): Int {
        /**
         * Arguments are reversed, so a thread created at time 20 sorts before one created at time
         * 10.
         */
        return other.createdAt.compareTo(this.createdAt)
    }

    override fun toString(): String {
        // Only the subject is shown; a null subject prints as "null" inside the quotes.
        return "MessageThread(subject:\"$subject\")"
    }

    companion object {
        @Suppress("unused")
        private const val TAG = "MD/MessageThread"

        private fun parseDate(dateJson: String): Date {
            return Application.getServerDateFormat().parse(dateJson)
        }
    }
}
