/*
 * Holds one calendar event as Gson reads it from JSON and exposes its id and type through
 * Messagable. There is no conversion method, so callers read the public getters directly. Fields
 * other than the id are private-set or private and are filled only through deserialization. The
 * hand-written equals and hashCode cover all nine stored fields.
 */
package com.garberen.android.messagable

import com.google.gson.annotations.SerializedName
import java.util.Date

class EventMessagable : Messagable {
    @SerializedName("id") private var id: String? = null
    /**
     * Returns the "id" key as the Messagable id, as BuildingTileMessagable does.
     */
    override val messagableId: String?
        get() = id

    @SerializedName("messagable_type")
    override var messagableType: String? = null
        private set

    @SerializedName("created_at")
    private var createdAt: Date? = null

    @SerializedName("event_calendar_id")
    var eventCalendarId: String? = null
        private set

    @SerializedName("name")
    var name: String? = null
        private set

    @SerializedName("featured_display")
    private var featuredDisplay: String? = null

    @SerializedName("time_display")
    var timeDisplay: String? = null
        private set

    @SerializedName("description")
    var description: String? = null
        private set

    @SerializedName("image_url")
    var imageUrl: String? = null
        private set

    /**
     * createdAt is compared with Date equality, so two events match only when their timestamps
     * agree to the millisecond.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EventMessagable) return false

        return messagableId == other.messagableId &&
            messagableType == other.messagableType &&
            createdAt == other.createdAt &&
            eventCalendarId == other.eventCalendarId &&
            name == other.name &&
            featuredDisplay == other.featuredDisplay &&
            timeDisplay == other.timeDisplay &&
            description == other.description &&
            imageUrl == other.imageUrl
    }

    /**
     * A null contributes 0, and the order follows equals, so equal events share a hash.
     */
    override fun hashCode(): Int {
        var result = messagableId?.hashCode() ?: 0
        result = 31 * result + (messagableType?.hashCode() ?: 0)
        result = 31 * result + (createdAt?.hashCode() ?: 0)
        result = 31 * result + (eventCalendarId?.hashCode() ?: 0)
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + (featuredDisplay?.hashCode() ?: 0)
        result = 31 * result + (timeDisplay?.hashCode() ?: 0)
        result = 31 * result + (description?.hashCode() ?: 0)
        result = 31 * result + (imageUrl?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String =
        "EventMessagable(messagableId=$messagableId, messagableType=$messagableType, createdAt=$createdAt, eventCalendarId=$eventCalendarId, name=$name, featuredDisplay=$featuredDisplay, timeDisplay=$timeDisplay, description=$description, imageUrl=$imageUrl)"
}
