package com.garberen.android.util

import android.content.Context
import android.view.View
import com.garberen.android.Application
import com.garberen.android.model.BuildingTile
import com.garberen.android.store.BuildingStore

/**
 * Opens a building tile of My Unit the way the tile card of a message does: the view is tracked,
 * the tile stored as the selected one and the screen for its type started.
 */
class BuildingTileClickListener(private val context: Context, private val tile: BuildingTile) : View.OnClickListener {

    override fun onClick(v: View) {
        Application.trackEvent("Building Tile", "View", tile.title)
        BuildingStore.building = tile
        TileIntentFactory.createTileIntent(context, tile)?.let { context.startActivity(it) }
    }
}
