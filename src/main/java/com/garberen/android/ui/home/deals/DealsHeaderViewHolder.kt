/*
 * Binds the header row of a deals list: a swipeable pager of featured deals with a page indicator
 * and a company label, followed by a strip of category rows. bind drives both halves in turn,
 * giving the pager a fresh FeaturedDealsAdapter on every call while rebuilding category rows only
 * when the list differs from the last one drawn. selectedCategory outlives rebinds, so rebuilt
 * rows re-highlight the current choice. Taps on deals and categories are reported through the two
 * constructor callbacks.
 */
package com.garberen.android.ui.home.deals

import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.chahinem.pageindicator.PageIndicator
import com.garberen.android.model.Category
import com.garberen.android.model.Deal
import com.garberen.android.util.getChildViews
import com.garberen.android.util.inflate
import com.niido.niidomd.R

class DealsHeaderViewHolder(itemView: View,
                            private val onDealClick: (Deal) -> Unit,
                            private val onCategorySelected: (Category) -> Unit
) : RecyclerView.ViewHolder(itemView) {

    /**
     * Colors are resolved once per holder from the item view's context, so the styling methods
     * need no lookups.
     */
    private val selectedBackgroundColor: Int = ContextCompat.getColor(itemView.context, R.color.colorButton)
    private val unselectedBackgroundColor: Int = ContextCompat.getColor(itemView.context, R.color.white)
    private val selectedTextColor: Int = ContextCompat.getColor(itemView.context, R.color.colorTextButton)
    private val unselectedTextColor: Int = ContextCompat.getColor(itemView.context, R.color.colorHeader)

    /**
     * Starts as Category.allCategory, the entry prepended to every strip, so that row is
     * highlighted until another is tapped.
     */
    private var selectedCategory: Category = Category.allCategory

    /**
     * The pager listener of the last bind, removed when the next bind adds its own.
     */
    private var featuredPageListener: ViewPager.OnPageChangeListener? = null

    fun bind(featuredDeals: List<Deal>, categories: List<Category>) {
        showFeaturedDeals(featuredDeals)
        showCategories(categories)
    }

    private fun showFeaturedDeals(deals: List<Deal>) {
        if (deals.isNotEmpty()) {
            itemView.findViewById<FrameLayout>(R.id.dealsHeaderFeaturedContainer).visibility = View.VISIBLE

            val adapter = FeaturedDealsAdapter(deals, onDealClick)

            itemView.findViewById<ViewPager>(R.id.dealsHeaderFeaturedPager).apply {
                val pageChangeListener = object : ViewPager.OnPageChangeListener {
                    override fun onPageSelected(position: Int) {
                        // deals is this bind's list, the same one given to the adapter below, so
                        // page positions index it directly.
                        itemView.findViewById<TextView>(R.id.rowFeaturedDealCompany).text = deals[position].company
                    }

                    override fun onPageScrollStateChanged(state: Int) {
                        // no-op
                    }

                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                        // no-op
                    }
                }
                // Show the company of the first page before any scrolling happens
                pageChangeListener.onPageSelected(0)
                // Dropping the previous bind's listener stops it, with its older deals list, from
                // writing a stale company or indexing past that list's end.
                featuredPageListener?.let { removeOnPageChangeListener(it) }
                featuredPageListener = pageChangeListener
                addOnPageChangeListener(pageChangeListener)
                setAdapter(adapter)
            }

            // With one deal there is nothing to page through, so the indicator is hidden; with two
            // or more it is shown and attached to the pager.
            if (deals.size == 1) {
                itemView.findViewById<PageIndicator>(R.id.dealsHeaderFeaturedIndicator).visibility = View.GONE
            } else {
                itemView.findViewById<PageIndicator>(R.id.dealsHeaderFeaturedIndicator).apply {
                    visibility = View.VISIBLE
                    attachTo(itemView.findViewById<ViewPager>(R.id.dealsHeaderFeaturedPager))
                }
            }
        } else {
            // An empty list hides the whole featured block; the pager keeps whatever adapter it
            // had.
            itemView.findViewById<FrameLayout>(R.id.dealsHeaderFeaturedContainer).visibility = View.GONE
        }
    }

    /**
     * The last list drawn, null before the first bind, so the first call always builds the rows.
     */
    private var categories: List<Category>? = null
    private fun showCategories(categories: List<Category>) {

        // List equality compares elements, so a new but equal list also skips the rebuild and
        // keeps the existing rows and their highlight.
        if (this.categories == categories) return
        this.categories = categories

        itemView.findViewById<LinearLayout>(R.id.categoriesLayout).run {
            removeAllViews()

            // This returns from showCategories, leaving the cleared strip empty with no
            // all-categories row either.
            if (categories.isEmpty()) return

            // For categories [A, B] the rows are allCategory, A, B, each tagged with its category
            // so highlightCategory can match rows by tag.
            listOf(Category.allCategory).plus(categories).forEach { category ->
                inflate(R.layout.row_deals_category).apply {
                    itemView.findViewById<LinearLayout>(R.id.categoriesLayout).addView(this)
                    tag = category
                    setOnClickListener {
                        // The selection is stored first so a later rebuild re-highlights it, then
                        // rows are restyled, then the caller is notified.
                        selectedCategory = category
                        highlightCategory(category)
                        onCategorySelected(category)
                    }
                    findViewById<TextView>(R.id.categoryName).text = category.name

                    findViewById<ImageView>(R.id.categoryIcon).setImageResource(mapIconToDrawable(category.iconName))

                    // highlightCategory walks only the rows added so far, which include this one,
                    // so the kept selection ends up styled as selected.
                    if (selectedCategory == category) {
                        highlightCategory(category)
                    }
                }
            }

            // The first row gets a zero right margin; requestLayout makes the changed params take
            // effect.
            getChildViews().firstOrNull()?.let { view ->
                val marginParams = (view.layoutParams as ViewGroup.MarginLayoutParams)
                marginParams.setMargins(marginParams.leftMargin, marginParams.topMargin, 0, marginParams.bottomMargin)
                view.requestLayout()
            }
        }
    }

    /**
     * Every row is first reset to unselected, then any row whose tag equals the category is
     * selected.
     */
    private fun highlightCategory(category: Category) {
        itemView.findViewById<LinearLayout>(R.id.categoriesLayout).getChildViews().forEach { view ->
                applyUnselectedStyle(view)
                if (view.tag == category)
                    applySelectedStyle(view)
            }
    }

    private fun applySelectedStyle(view: View) {
        view.setBackgroundColor(selectedBackgroundColor)
        view.findViewById<TextView>(R.id.categoryName).setTextColor(selectedTextColor)
        view.findViewById<ImageView>(R.id.categoryIcon).apply {
            setColorFilter(selectedTextColor, PorterDuff.Mode.SRC_IN)
            setImageTintList(ColorStateList.valueOf(selectedTextColor))
        }
    }

    private fun applyUnselectedStyle(view: View) {
        view.setBackgroundColor(unselectedBackgroundColor)
        view.findViewById<TextView>(R.id.categoryName).setTextColor(unselectedTextColor)
        view.findViewById<ImageView>(R.id.categoryIcon).setColorFilter(unselectedTextColor, PorterDuff.Mode.SRC_IN)
    }

    /**
     * Maps the category's icon name to a drawable; any name not listed falls back to the market
     * icon.
     */
    private fun mapIconToDrawable(iconName: String) = when (iconName) {
        "icon-market"           -> R.drawable.ic_market
        "icon-bell"             -> R.drawable.ic_bell
        "icon-paw"              -> R.drawable.ic_paw
        "icon-pay"              -> R.drawable.ic_pay
        "icon-dumbbell"         -> R.drawable.ic_dumbbell
        "icon-entertainment"    -> R.drawable.ic_entertainment
        "icon-lotus-flower"     -> R.drawable.ic_lotus_flower
        "icon-shopping"         -> R.drawable.ic_shopping
        "icon-sign-post"        -> R.drawable.ic_sign_post
        "icon-dining"           -> R.drawable.ic_dining
        else                    -> R.drawable.ic_market
    }
}
