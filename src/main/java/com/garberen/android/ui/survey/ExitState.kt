/*
 * Final survey state, holding an optional message and whether the survey was submitted
 * successfully; it parcels both fields and reads them back in the same order.
 */
package com.garberen.android.ui.survey

import android.os.Parcel
import android.os.Parcelable

data class ExitState(
        val toastMessage: String? = null,
        val successfulExit: Boolean = false
) : SurveyState(animation = SlideDirection.NONE) {
    companion object CREATOR: Parcelable.Creator<ExitState> {
        override fun createFromParcel(parcel: Parcel) = ExitState(
                toastMessage = parcel.readString(),
                successfulExit = parcel.readInt() != 0
        )

        override fun newArray(size: Int): Array<ExitState?> = arrayOfNulls(size)
    }

    override fun describeContents(): Int = 0
    /**
     * Field order must match createFromParcel: the string first, then the flag as 1 or 0.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(toastMessage)
        parcel.writeInt(if (successfulExit) 1 else 0)
    }
}
