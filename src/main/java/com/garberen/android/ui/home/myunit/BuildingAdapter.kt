/*
 * Shows a list of building tiles, each row with a title, a subtitle, an image and a click that
 * hands the tile to BuildingTileClickListener. RecyclerView's create and bind callbacks delegate
 * to createBuildingHolder and bindBuildingHolder, and setTiles swaps in a new list and redraws
 * everything.
 */
package com.garberen.android.ui.home.myunit

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.garberen.android.model.BuildingTile
import com.garberen.android.util.BuildingTileClickListener
import com.garberen.android.util.inflate
import com.garberen.android.util.loadImage
import com.niido.niidomd.R

class BuildingAdapter : RecyclerView.Adapter<BuildingAdapter.BuildingViewHolder>() {

    /**
     * Starts empty, so getItemCount is 0 until setTiles is called.
     */
    private var tiles = listOf<BuildingTile>()

    override fun onBindViewHolder(holder: BuildingAdapter.BuildingViewHolder, position: Int) {
        bindBuildingHolder(holder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BuildingAdapter.BuildingViewHolder {
        return createBuildingHolder(parent, viewType)
    }

    class BuildingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    fun setTiles(tiles: List<BuildingTile>) {
        this.tiles = tiles
        /**
         * With no per-item diff, every visible row is rebound after any change.
         */
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = tiles.size

    /**
     * viewType is ignored; every row uses the same layout.
     */
    fun createBuildingHolder(parent: ViewGroup, viewType: Int): BuildingViewHolder {
        return BuildingViewHolder(parent.inflate(R.layout.row_building_tile))
    }

    fun bindBuildingHolder(holder: BuildingViewHolder, position: Int) {
        val tile = tiles[position]
        val containerView = holder.itemView
        val context = containerView.context
        // A new listener is set on each bind, replacing the one left from the row's earlier tile.
        containerView.setOnClickListener(BuildingTileClickListener(context, tile))

        containerView.findViewById<TextView>(R.id.buildingTileTitle).text = tile.title
        containerView.findViewById<TextView>(R.id.buildingTileSubtitle).text = tile.subtitle
        containerView.findViewById<ImageView>(R.id.buildingTileImage).loadImage(tile.imageUrl)
    }
}
