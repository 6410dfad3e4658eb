// Stands in for the backend's pet registration: pets (list, register).
package apistandin

import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Locale

internal fun ApiServer.petRoutes() {
    route("GET", "pets") { call ->
        ok("pets" to all("pets").objects().filter { it.str("user_id") == call.user.str("id") }.map { petJson(it) })
    }

    // The app makes the id and sends the same one on a retry, which replaces the registration.
    route("POST", "pets") { call ->
        val sent = call.body.getAsJsonObject("pet") ?: fail(422, "Please describe your pet.")
        val id = sent.required("id", "The registration has no id.")
        sent.required("name", "Please enter your pet's name.")
        if (sent.str("species") == "other" && sent.str("other_text").isNullOrBlank()) fail(422, "Please say what kind of pet it is.")
        if (!sent.bool("terms_and_conditions_accepted")) fail(422, "Please accept the terms and conditions.")
        val pet = sent.without("photo_base64", "resident_signature_base64")
        for (key in listOf("birthday", "last_rabies_shot_at")) {
            val text = sent.str(key) ?: ""
            val date = if (text.isEmpty()) null else parseDate(text) ?: fail(422, "Unreadable date $text.")
            pet.addProperty(key, date?.let { SimpleDateFormat("yyyy-MM-dd", Locale.US).format(it) } ?: "")
        }
        sent.str("photo_base64")?.takeIf { it.isNotEmpty() }?.let { pet.addProperty("photo_url", storeBase64Upload(it, "image/jpeg")) }
        sent.str("resident_signature_base64")?.takeIf { it.isNotEmpty() }?.let { pet.addProperty("signature_url", storeBase64Upload(it, "image/png")) }
        pet.addProperty("user_id", call.user.str("id"))
        pet.addProperty("registration_status", "Pending approval")
        pet.addProperty("created_at", now())
        val earlier = find("pets", id)
        if (earlier != null) {
            if (earlier.str("user_id") != call.user.str("id")) fail(422, "The registration id is taken.")
            all("pets").remove(earlier)
        }
        insert("pets", pet)
        ok()
    }
}

/** A pet as the list shows it; the birthday as display text ("May 4, 2021"). */
private fun petJson(pet: JsonObject): JsonObject =
    obj("id" to pet.str("id"), "name" to pet.str("name"),
        "birthday" to (parseDate(pet.str("birthday"))?.let { SimpleDateFormat("MMM d, yyyy", Locale.US).format(it) } ?: ""),
        "registration_status" to pet.str("registration_status"), "photo_url" to (pet.str("photo_url") ?: ""))
