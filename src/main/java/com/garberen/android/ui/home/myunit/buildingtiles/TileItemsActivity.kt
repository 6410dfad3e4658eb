/*
 * Shows one BuildingTile on its own screen: the tile's title becomes the activity title and its
 * tileItems fill a RecyclerView through TileListAdapter. The tile travels in one Serializable
 * intent extra, which newIntent writes and onCreate reads back under the same key.
 */
package com.garberen.android.ui.home.myunit.buildingtiles

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.MenuItem
import com.garberen.android.model.BuildingTile
import com.garberen.android.util.CrashReporter
import com.garberen.android.util.TrackedActivity
import com.niido.niidomd.R
import java.io.Serializable

/**
 * Activity displays a [BuildingTile] title and list of items
 */

class TileItemsActivity : TrackedActivity() {

    override val screenName = "Tiles Lists"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_tile_items)

        // Get BuildingTile
        val buildingTile = intent?.extras?.get("com.garberen.android.extras.building_tile") as? BuildingTile
        // A missing extra and an extra of another type both come out of the safe cast as null, so
        // the activity logs and closes before any view is bound.
        if (buildingTile == null) {
            CrashReporter.logMessage("${this::class.java.simpleName} started with invalid or missing extra com.garberen.android.extras.building_tile")
            finish()
            return
        }

        title = buildingTile.title

        val adapter = TileListAdapter(this, buildingTile.tileItems)
        findViewById<RecyclerView>(R.id.tileItemsRecycler).apply {
            setAdapter(adapter)
        }

        supportActionBar?.apply {
            setDisplayShowHomeEnabled(true)
            setDisplayHomeAsUpEnabled(true)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The up arrow that onCreate enables arrives as android.R.id.home and is handled as a
            // back press.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    companion object {
        /**
         * Build Intent for launching [TileItemsActivity].
         */
        fun newIntent(context: Context, buildingTile: BuildingTile): Intent {
            return Intent(context, TileItemsActivity::class.java).apply {
                // The Serializable cast selects the putExtra overload whose value onCreate can
                // read back with get() and a BuildingTile cast.
                putExtra("com.garberen.android.extras.building_tile", buildingTile as Serializable)
            }
        }
    }

}
