/*
 * Supplies the featured-deal pages for the header's ViewPager. Each position inflates a row, loads
 * the deal's cover image into it, adds it to the container and returns the view itself as the page
 * key. Tapping a page passes its deal to onDealClick.
 */
package com.garberen.android.ui.home.deals

import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.garberen.android.model.Deal
import com.garberen.android.util.inflate
import com.garberen.android.util.loadImage
import com.niido.niidomd.R

class FeaturedDealsAdapter(private val deals: List<Deal>,
                           private val onDealClick: (Deal) -> Unit) : PagerAdapter() {

    /**
     * instantiateItem returns the inflated view, so the key and the page are one object.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean = view == obj as View

    override fun getCount(): Int = deals.size

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        return container.inflate(R.layout.row_featured_deal)
            .apply {
                val deal = deals[position]
                findViewById<ImageView>(R.id.rowFeaturedDealImage).loadImage(deal.coverImageUrl)
                setOnClickListener { onDealClick(deal) }
                container.addView(this)
            }
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // Removes the view that instantiateItem added, since that view is the key.
        container.removeView(obj as ViewGroup)
    }
}
