/*
 * Holds one deal as Gson reads it from JSON and converts it to a Deal model through toDeal. Unlike
 * the tile and event classes, it keeps the Messagable id under "messagable_id" and the deal's own
 * id under "id", and the two are never mixed. equals, hashCode and toString cover both ids and
 * every other stored field.
 */
package com.garberen.android.messagable

import com.google.gson.annotations.SerializedName
import com.garberen.android.model.Deal

class DealMessagable : Messagable {
    /**
     * Filled from "messagable_id", not from "id", so two deals with the same "id" can still have
     * different messagableId values.
     */
    @SerializedName("messagable_id") override var messagableId: String? = null
        private set

    @SerializedName("messagable_type")
    override var messagableType: String? = null
        private set

    /**
     * This is the value handed to Deal, so messagableId plays no part in the converted model.
     */
    @SerializedName("id") private var id: String? = null

    @SerializedName("company")
    var company: String? = null
        private set

    @SerializedName("category")
    var category: String? = null
        private set

    @SerializedName("subtitle")
    var subtitle: String? = null
        private set

    @SerializedName("details")
    private var details: String? = null

    @SerializedName("redemption_type")
    private var redemptionType: String? = null

    @SerializedName("redemption_url")
    private var redemptionUrl: String? = null

    @SerializedName("cover_image_url")
    var coverImageUrl: String? = null
        private set

    @SerializedName("featured")
    private var featured = false

    /**
     * All fields except redemptionUrl and featured are asserted with !!. A deal whose JSON has no
     * "details" key throws NullPointerException, while one without "redemption_url" converts with
     * a null URL. featured is false when its key is absent.
     */
    fun toDeal(): Deal =
        Deal(
            id!!,
            company!!,
            category!!,
            subtitle!!,
            details!!,
            redemptionType!!,
            redemptionUrl,
            coverImageUrl!!,
            featured,
        )

    /**
     * Two deals are equal only if both ids match along with every other field.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DealMessagable) return false

        return messagableId == other.messagableId &&
            messagableType == other.messagableType &&
            id == other.id &&
            company == other.company &&
            category == other.category &&
            subtitle == other.subtitle &&
            details == other.details &&
            redemptionType == other.redemptionType &&
            redemptionUrl == other.redemptionUrl &&
            coverImageUrl == other.coverImageUrl &&
            featured == other.featured
    }

    /**
     * The order of the fields here matches equals, and each null contributes 0. That keeps the
     * hash consistent with equality.
     */
    override fun hashCode(): Int {
        var result = messagableId?.hashCode() ?: 0
        result = 31 * result + (messagableType?.hashCode() ?: 0)
        result = 31 * result + (id?.hashCode() ?: 0)
        result = 31 * result + (company?.hashCode() ?: 0)
        result = 31 * result + (category?.hashCode() ?: 0)
        result = 31 * result + (subtitle?.hashCode() ?: 0)
        result = 31 * result + (details?.hashCode() ?: 0)
        result = 31 * result + (redemptionType?.hashCode() ?: 0)
        result = 31 * result + (redemptionUrl?.hashCode() ?: 0)
        result = 31 * result + (coverImageUrl?.hashCode() ?: 0)
        result = 31 * result + (if (featured) 1 else 0)
        return result
    }

    override fun toString(): String =
        "DealMessagable(messagableId=$messagableId, messagableType=$messagableType, id=$id, company=$company, category=$category, subtitle=$subtitle, details=$details, redemptionType=$redemptionType, redemptionUrl=$redemptionUrl, coverImageUrl=$coverImageUrl, featured=$featured)"
}
