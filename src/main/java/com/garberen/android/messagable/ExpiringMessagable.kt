/*
 * Gson fills these properties from the JSON keys shown; private setters keep them read-only
 * outside the class.
 */
package com.garberen.android.messagable

import com.google.gson.annotations.SerializedName

/**
 * A messagable that can expire.
 */
class ExpiringMessagable : Messagable {

    @SerializedName(Messagable.COL_MESSAGABLE_ID)
    override var messagableId: String? = null
        private set

    @SerializedName(Messagable.COL_MESSAGABLE_TYPE)
    override var messagableType: String? = null
        private set

    @SerializedName("name")
    var name: String? = null
        private set

    /**
     * Kept as the raw string; nothing here parses it.
     */
    @SerializedName("expires_on")
    var expiresOn: String? = null
        private set
}
