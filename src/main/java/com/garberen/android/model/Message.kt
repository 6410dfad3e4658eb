package com.garberen.android.model

import com.garberen.android.Application
import org.json.JSONObject
import java.io.Serializable
import java.util.Date

/**
 * One message of a thread. getString and getBoolean throw JSONException when a key is missing, and
 * created_at must match the server date format.
 */
class Message(jsonObject: JSONObject) : Serializable {
    val body: String = jsonObject.getString("body")
    val createdAt: Date = Application.getServerDateFormat().parse(jsonObject.getString("created_at"))
    val fromMe: Boolean = jsonObject.getBoolean("from_me")
}
