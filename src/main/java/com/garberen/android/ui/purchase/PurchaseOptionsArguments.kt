/*
 * Parcelable inputs for a purchase-options screen: the options to choose from plus fields
 * mirroring PaymentArguments; purchaseType and completeAction are string resource ids.
 */
package com.garberen.android.ui.purchase

import android.os.Parcelable
import android.support.annotation.StringRes
import com.garberen.android.model.PurchaseOption
import kotlinx.android.parcel.Parcelize

@Parcelize
data class PurchaseOptionsArguments(
    val purchaseOptions: List<PurchaseOption>,
    val screenName: String,
    @StringRes val purchaseType: Int,
    val line1: String,
    val line2: String,
    val line3: String?,
    val paymentMethod: String?,
    @StringRes val completeAction: Int
) : Parcelable
