/*
 * Builds the market screen as a two-column grid whose first row is a full-width header and whose
 * remaining rows are deal cards. MarketAdapter places the header before the rows of an inner
 * DealsAdapter, and both send taps to onDealClick, which opens the deal screen. The view model's
 * live data drives the screen: visible deals go to the inner adapter, featured deals and
 * categories go to the header, and loading state and errors toggle the progress bar and a
 * snackbar. Picking a category in the header calls back into the view model, which refilters the
 * visible deals.
 */
package com.garberen.android.ui.home.deals

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.CoordinatorLayout
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import com.garberen.android.model.Deal
import com.garberen.android.ui.home.NavDrawerActivity
import com.garberen.android.util.DensityUtils
import com.garberen.android.util.showSnackbar
import com.niido.niidomd.R

class MarketActivity : NavDrawerActivity() {

    override val screenName = "Market"
    override val snackbarParent: ViewGroup get() = findViewById(R.id.marketContainer)

    private val viewModel by lazy { ViewModelProviders.of(this).get(MarketViewModel::class.java) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_market)

        val layoutManager = GridLayoutManager(this, 2)
        // The header at position 0 spans both columns
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int) = if (position == 0) 2 else 1
        }

        val dealsRecycler = findViewById<RecyclerView>(R.id.dealsRecycler)
        dealsRecycler.layoutManager = layoutManager

        // Must match the span count of 2 given to the layout manager, or the decoration would
        // compute columns that do not line up with the grid.
        val numberOfColumns = 2
        val spacing = DensityUtils.dpToPx(this, 16)
        val spacingDecorator = GridSpacingItemDecoration(numberOfColumns, spacing)

        dealsRecycler.addItemDecoration(spacingDecorator)

        val dealsAdapter = DealsAdapter(::onDealClick)
        val adapter = MarketAdapter(dealsAdapter, ::onDealClick, viewModel::setFilteringCategory)

        dealsRecycler.adapter = adapter

        viewModel.loading.observe(this, Observer {
            val dealsLoadingProgressBar = findViewById<ProgressBar>(R.id.dealsLoadingProgressBar)
            dealsLoadingProgressBar.visibility = if (it == true) { View.VISIBLE } else { View.GONE }
        })

        viewModel.errorMessage.observe(this, Observer {
            val marketContainer = findViewById<CoordinatorLayout>(R.id.marketContainer)
            showSnackbar(marketContainer, it)
        })

        // Reading visibleDeals starts the network load when no deals are held yet.
        viewModel.visibleDeals.observe(this, Observer { dealsAdapter.submitList(it) })
        viewModel.featuredDeals.observe(this, Observer { adapter.setDeals(it) })
        viewModel.categories.observe(this, Observer { adapter.setCategories(it) })

        attachScrollListener(dealsRecycler)
    }

    private fun onDealClick(deal: Deal) {
        startActivity(DealActivity.createIntent(this, deal))
    }

    companion object {
        fun createIntent(context: Context) = Intent(context, MarketActivity::class.java)
    }
}
