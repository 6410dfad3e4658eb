package com.garberen.android.store

import com.garberen.android.model.BuildingTile
import com.garberen.android.model.Deal
import com.garberen.android.model.Event

/**
 * What the resident picked last in the building's sections: the deal being viewed and the one
 * being redeemed, the tile being opened, and the events added to the calendar, whose names are
 * kept as topics.
 */
object BuildingStore {
    var selectedDeal: Deal? = null
        private set
    var redeemedDeal: Deal? = null
        private set
    var building: BuildingTile? = null
    val topics = mutableSetOf<String>()

    fun selectDeal(deal: Deal) {
        selectedDeal = deal
    }

    fun selectDealRedemption(deal: Deal) {
        redeemedDeal = deal
    }

    fun updateTopics(event: Event) {
        topics.add(event.name)
    }
}
