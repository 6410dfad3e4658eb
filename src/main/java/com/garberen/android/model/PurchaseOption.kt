/*
 * Holds an option's id, name and price as non-null strings mapped by Gson, with price kept as
 * text. It can be passed as a Parcelable or by Java serialization.
 */
package com.garberen.android.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class PurchaseOption(@SerializedName("id") val id: String,
                          @SerializedName("name") val name: String,
                          @SerializedName("price") val price: String) : Parcelable, Serializable {
    override fun describeContents() = 0

    /**
     * Written in constructor order, which the creator reads back by position; each readString!!
     * throws if a null was stored.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(price)
    }

    class PurchaseOptionCreator : Parcelable.Creator<PurchaseOption> {
        override fun createFromParcel(p: Parcel): PurchaseOption {
            return PurchaseOption(p.readString()!!, p.readString()!!, p.readString()!!)
        }

        override fun newArray(size: Int): Array<PurchaseOption?> {
            return arrayOfNulls(size)
        }

    }

    companion object {

        @JvmField val CREATOR = PurchaseOptionCreator()
    }

}
