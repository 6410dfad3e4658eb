/*
 * Fills a recycler row with a building tile's image, title and subtitle, and turns a tap into
 * navigation. On click, the message is converted to a building tile and the view is tracked as an
 * event. The tile is then written into the shared BuildingStore, and an intent built from it is
 * started if one is produced.
 */
package com.garberen.android.ui.messages.cards

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.niido.niidomd.R
import com.garberen.android.Application
import com.garberen.android.store.BuildingStore
import com.garberen.android.messagable.BuildingTileMessagable
import com.garberen.android.util.TileIntentFactory
import com.garberen.android.util.loadImage

class BuildingTileViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)
{
    fun bind(buildingTileMessagable: BuildingTileMessagable)
    {
        val imageView = itemView.findViewById<ImageView>(R.id.messagableBuildingTileImage)
        imageView.loadImage(buildingTileMessagable.imageUrl)
        itemView.findViewById<TextView>(R.id.messagableBuildingTileTitleText).text =
            buildingTileMessagable.title
        itemView.findViewById<TextView>(R.id.messagableBuildingTileSubtitleText).text =
            buildingTileMessagable.subtitle

        itemView.setOnClickListener {
            val buildingTile = buildingTileMessagable.toBuildingTile()
            Application.trackEvent("Building Tile", "View", buildingTile.title)
            // Assigned before the intent is created and started, so anything that reads
            // BuildingStore.building during that launch sees this tile.
            BuildingStore.building = buildingTile

            val intent = TileIntentFactory.createTileIntent(itemView.context, buildingTile)

            // createTileIntent may return null; then the tap is still tracked and the store still
            // updated, but no screen opens.
            if (intent != null) {
                itemView.context.startActivity(intent)
            }
        }
    }
}
