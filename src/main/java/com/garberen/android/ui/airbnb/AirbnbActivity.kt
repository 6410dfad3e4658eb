/*
 * Shows a server-hosted Airbnb page in a WebView with pull-to-refresh, choosing the endpoint from
 * the launching intent's data host. The WebView client watches navigation, and when the page asks
 * to re-authorize, startOAuth opens an OAuth URL in an external viewer and closes this screen.
 * Back always launches the home screen.
 */
package com.garberen.android.ui.airbnb

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.Toolbar
import android.webkit.WebView
import com.garberen.android.Application
import com.garberen.android.api.Headers
import com.garberen.android.ui.home.myunit.HomeActivity
import com.garberen.android.util.NestedWebViewScrollingSwipeRefreshLayoutFixer
import com.garberen.android.util.TrackedActivity
import com.niido.niidomd.R
import timber.log.Timber

class AirbnbActivity : TrackedActivity() {
    override val screenName = ""
    override val shouldTrackScreen = false

    /**
     * Lazy, so it is read from the current building on first use in startOAuth.
     */
    private val airbnbUrl by lazy { Application.getInstance().currentBuilding.airbnbUrl }

    private val swipeRefreshLayout: SwipeRefreshLayout
        get() = findViewById(R.id.airbnbSwipeRefreshLayout)

    private val calendarWebView: WebView
        get() = findViewById(R.id.airbnbCalendarWebView)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_airbnb)

        findViewById<Toolbar>(R.id.basicToolbar).title = "My Airbnb"

        findViewById<Toolbar>(R.id.basicToolbar).setNavigationOnClickListener { onBackPressed() }

        // Avoids issue with vertical scrolling inside a webview inside a SwipeRefreshLayout
        swipeRefreshLayout.setOnRefreshListener { calendarWebView.reload() }
        lifecycle.addObserver(NestedWebViewScrollingSwipeRefreshLayoutFixer(swipeRefreshLayout, calendarWebView))

        // AirbnbReAuthWebViewClient calls startOAuth when the page navigates to its re-auth URL,
        // and blocks that load.
        calendarWebView.webViewClient = AirbnbReAuthWebViewClient(this::startOAuth, swipeRefreshLayout)
        val webSettings = calendarWebView.settings
        webSettings.javaScriptEnabled = true

        // A data host of "airbnb_access_denied" selects "access_denied"; any other host, or no
        // data, selects "calendar".
        val endpoint = when (intent?.data?.host) {
            "airbnb_access_denied" -> "access_denied"
            else -> "calendar"
        }
        // baseUrl is joined with no separator, so it must end in '/'.
        val url = "${Application.getInstance().baseUrl}api/airbnb/$endpoint"

        calendarWebView.loadUrl(url, Headers.getPartialHeaders())
    }

    override fun onBackPressed() {
        // Super is not called, so Back launches home instead of just finishing this screen.
        startActivity(HomeActivity.createIntent(this))
    }

    private fun startOAuth() {
        val userId = Application.getInstance().currentUser.id
        val state = "$userId|${Headers.getDomain()}"
        // The '&' assumes airbnbUrl already has a query; user 42 gives "...&state=42|<domain>".
        val finalUrl = "$airbnbUrl&state=$state"
        Timber.d(finalUrl)
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl))
        startActivity(intent)
        finish()
    }

    companion object {
        fun createIntent(context: Context) = Intent(context, AirbnbActivity::class.java)
    }
}
