/*
 * Groups the reservable spaces and rentables delivered together for the reservations list.
 */
package com.garberen.android.ui.reservations

import com.garberen.android.model.Rentable
import com.garberen.android.model.ReservableSpace

data class Reservables(
    val reservableSpaces: List<ReservableSpace>,
    val rentables: List<Rentable>
)
