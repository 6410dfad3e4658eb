package com.garberen.android.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.garberen.android.model.BuildingTile
import com.garberen.android.ui.airbnb.AirbnbActivity
import com.garberen.android.ui.events.EventsActivity
import com.garberen.android.ui.home.myunit.buildingtiles.TileItemActivity
import com.garberen.android.ui.home.myunit.buildingtiles.TileItemsActivity

/**
 * The one place that decides what a building tile opens, by its type: a list tile its items, a
 * page or web tile its content (web pages in the browser when the tile asks for it), an event
 * calendar tile its calendar (the content is the calendar's id) and the Airbnb tile the host page.
 */
object TileIntentFactory {

    /**
     * Null for a tile type this version of the app does not know; the tap then opens nothing.
     */
    fun createTileIntent(context: Context, tile: BuildingTile): Intent? {
        return when (tile.tileType) {
            "list" -> TileItemsActivity.newIntent(context, tile)
            "html" -> TileItemActivity.newIntent(context, tile.tileType, tile.content, tile.title)
            "web", "lyft" -> if (tile.openInExternalBrowser) Intent(Intent.ACTION_VIEW, Uri.parse(tile.content))
                else TileItemActivity.newIntent(context, tile.tileType, tile.content, tile.title)
            "event_calendar" -> EventsActivity.createIntent(context, tile.content)
            "airbnb" -> AirbnbActivity.createIntent(context)
            else -> {
                CrashReporter.logMessage("Unknown building tile type: ${tile.tileType}")
                null
            }
        }
    }
}
