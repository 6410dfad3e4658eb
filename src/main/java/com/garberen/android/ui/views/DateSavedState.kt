/*
 * Carries an optional LocalDate through a view's saved instance state. writeToParcel appends year,
 * month and day after the superclass state, the Parcel constructor reads them back in that same
 * order, and CREATOR lets the framework rebuild the object.
 */
package com.garberen.android.ui.views

import android.os.Parcel
import android.os.Parcelable
import android.view.View

import org.threeten.bp.LocalDate

internal class DateSavedState : View.BaseSavedState {
    var date: LocalDate? = null

    @Suppress("ConvertSecondaryConstructorToPrimary")
    constructor(superState: Parcelable) : super(superState)

    constructor(`in`: Parcel) : super(`in`) {
        val year = `in`.readInt()
        val month = `in`.readInt()
        val day = `in`.readInt()
        // A null date is written as -1 in all three slots, so any -1 read back leaves date null.
        if (year != -1 && month != -1 && day != -1) {
            date = LocalDate.of(year, month, day)
        }
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        super.writeToParcel(out, flags)
        out.writeInt(date?.year ?: -1)
        out.writeInt(date?.monthValue ?: -1)
        out.writeInt(date?.dayOfMonth ?: -1)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<DateSavedState> {
            override fun createFromParcel(`in`: Parcel): DateSavedState {
                return DateSavedState(`in`)
            }

            override fun newArray(size: Int): Array<DateSavedState?> {
                return arrayOfNulls(size)
            }

        }
    }

}
