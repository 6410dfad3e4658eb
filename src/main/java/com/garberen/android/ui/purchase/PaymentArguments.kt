/*
 * Parcelable display data for one payment sheet; line3 and paymentMethod may be null, and
 * completeAction is a string resource id.
 */
package com.garberen.android.ui.purchase

import android.os.Parcelable
import android.support.annotation.StringRes
import kotlinx.android.parcel.Parcelize

@Parcelize
data class PaymentArguments(
    val purchaseOptionName: String,
    val line1: String,
    val line2: String,
    val line3: String?,
    val price: String,
    val paymentMethod: String?,
    @StringRes val completeAction: Int
) : Parcelable
