package com.garberen.android.ui.home.myunit.buildingtiles

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.garberen.android.util.CrashReporter
import com.garberen.android.util.CustomTabLauncher
import com.garberen.android.util.TrackedActivity
import com.niido.niidomd.R

/**
 * Handles display of a single website item in a Tile
 *
 * Requires three Intent extras:
 * - com.garberen.android.extras.tile_item.type - String type: "html", "web" or "lyft"
 * - com.garberen.android.extras.tile_item.content - Content body. If "html" will be html. Otherwise will be url.
 * - com.garberen.android.extras.tile_item.title - Title of Activity
 */
class TileItemActivity : TrackedActivity() {

    /**
     * Set only after the type extra passes validation. onCreate may finish early, before these are
     * set.
     */
    private lateinit var type: String
    private lateinit var content: String

    override val screenName = "Tile HTML"

    /**
     * Only inline HTML tiles are reported as a tracked screen; web and lyft tiles are not.
     */
    override val shouldTrackScreen: Boolean get() {
        return type == "html"
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_tile_item)

        // Check for view type extra
        val tileItemType = intent?.extras?.get("com.garberen.android.extras.tile_item.type") as? String
        if (tileItemType == null) {
            CrashReporter.logMessage("${this::class.java.simpleName} started with invalid or missing extra com.garberen.android.extras.tile_item.type")
            finish()
            return
        }
        type = tileItemType

        // Check for content extra
        val tileItemContent =  intent?.extras?.get("com.garberen.android.extras.tile_item.content") as? String
        if (tileItemContent == null) {
            CrashReporter.logMessage("${this::class.java.simpleName} started with invalid or missing extra com.garberen.android.extras.tile_item.content")
            finish()
            return
        }
        content = tileItemContent

        // Check for title extra and set
        val tileItemTitle = intent?.extras?.get("com.garberen.android.extras.tile_item.title") as? CharSequence
        if (tileItemTitle == null) {
            CrashReporter.logMessage("${this::class.java.simpleName} started with invalid or missing extra com.garberen.android.extras.tile_item.title")
            finish()
            return
        }
        title = tileItemTitle

        supportActionBar?.apply {
            setDisplayShowHomeEnabled(true)
            setDisplayHomeAsUpEnabled(true)
        }

        findViewById<WebView>(R.id.tileItemWebView).apply {
            settings.javaScriptEnabled = true
            scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
            isScrollbarFadingEnabled = false

            // HTML is loaded from a string; links in it open outside this WebView.
            if (type == "html") {
                loadDataWithBaseURL(null, content, "text/html; charset=utf-8", "UTF-8", null)
                // Handle external click events for html content
                webViewClient = ExternalLinkWebViewClient()
            } else if (type == "web" || type == "lyft" || type == "web") {
                if (content.isEmpty()) {
                    CrashReporter.logMessage("A Web Tile has empty content")
                }
                // Ensure http or https is at the beginning of the URl
                if (!content.startsWith("http://") && !content.startsWith("https://")) {
                    content = "http://$content"
                }
                loadUrl(content)
                // Handle internal click events for web content
                webViewClient = InternalWebViewClient()
            } else {
                CrashReporter.logMessage("TileItemActivity cannot handle type: $type")
                finish()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)

        // The "open with" item is shown only for "web" tiles, not "lyft" or "html".
        if (type == "web") {
            menuInflater.inflate(R.menu.menu_web_page, menu)
            val icon = menu.findItem(R.id.action_open_with).icon
            // mutate() gives this icon its own drawable state, so tinting it white doesn't change
            // other users of the same drawable.
            icon.mutate()
            icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.action_open_with -> {
                // Uses the content after the scheme prefix was added, so the browser receives a
                // full URL.
                val url = Uri.parse(content)
                val intent = Intent(Intent.ACTION_VIEW, url)
                startActivity(intent)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Both overloads are overridden, which covers API levels that call either form.
     */
    private class ExternalLinkWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // Open links through CustomTabLauncher
            CustomTabLauncher.openCustomTab(url, view.context)
            // Do not execute any default behavior for links
            return true
        }

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            // Open links through CustomTabLauncher
            CustomTabLauncher.openCustomTab(request.url.toString(), view.context)
            // Do not execute any default behavior for links
            return true
        }
    }

    /**
     * Every link stays inside this WebView, including links to other hosts.
     */
    private class InternalWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // Load links in this webview
            view.loadUrl(url)
            // Do not execute any default WebViewClient or external app behavior for links
            return true
        }

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            // Load links in this webview
            view.loadUrl(request.url.toString())
            // Do not execute any default WebViewClient or external app behavior for links
            return true
        }
    }

    companion object {
        /**
         * Build Intent for launching [TileItemActivity].
         */
        @JvmStatic
        fun newIntent(context: Context, type: String, content: String, title: String): Intent {
            // Extra keys must match the ones read in onCreate, or the activity finishes at once.
            return Intent(context, TileItemActivity::class.java)
                .putExtra("com.garberen.android.extras.tile_item.type", type)
                .putExtra("com.garberen.android.extras.tile_item.content", content)
                .putExtra("com.garberen.android.extras.tile_item.title", title)
        }
    }
}
