/*
 * Placeholder state with no fields, used while a survey is fetched; it parcels only a marker of 1,
 * and restoring gives a new instance when that marker is nonzero and null otherwise.
 */
package com.garberen.android.ui.survey

import android.os.Parcel
import android.os.Parcelable

class LoadingState : SurveyState(animation = SlideDirection.NONE) {
    companion object CREATOR: Parcelable.Creator<LoadingState> {
        override fun createFromParcel(parcel: Parcel): LoadingState? {
            val isValid = parcel.readInt() != 0
            return if (isValid) LoadingState() else null
        }

        override fun newArray(size: Int): Array<LoadingState?> = arrayOfNulls(size)
    }

    override fun describeContents(): Int = 0
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
    }
}
