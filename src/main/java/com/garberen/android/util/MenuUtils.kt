/*
 * Tints every top-level menu item's icon with one color and skips items that have no icon. Each
 * drawable is wrapped for DrawableCompat, and the tinted wrapper is set back on the item.
 */
package com.garberen.android.util

import android.graphics.drawable.Drawable
import android.support.v4.graphics.drawable.DrawableCompat
import android.view.Menu
import android.view.MenuItem

fun tintMenuIcons(menu: Menu, color: Int) {
    for (i in 0 until menu.size()) {
        val menuItem = menu.getItem(i)
        tintIcon(menuItem, color)
    }
}

private fun tintIcon(item: MenuItem, color: Int) {
    item.icon?.let { drawable: Drawable ->
        DrawableCompat.wrap(drawable).run {
            drawable.mutate()
            DrawableCompat.setTint(this, color)
            item.icon = this
        }
    }
}
