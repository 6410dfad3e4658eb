/*
 * Host-side callback that receives each event clicked in the event lists.
 */
package com.garberen.android.ui.events

import com.garberen.android.model.Event

interface OnEventClickListener {
    fun onEventClick(event: Event)
}
