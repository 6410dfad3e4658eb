package com.garberen.android.ui.airbnb

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.garberen.android.util.CrashReporter
import com.garberen.android.util.TrackedActivity
import com.niido.niidomd.R

/**
 * Loads the provided url in a webView and keeps all further navigation inside that webView.
 */
class AirbnbOverrideWebViewActivity : TrackedActivity() {
    override val screenName = "Airbnb WebView"

    private val airbnbWebView: WebView
        get() = findViewById(R.id.airbnbOverrideWebView)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_airbnb_override_web_view)

        val title: String?
        if (intent?.extras?.get(TITLE_EXTRA_KEY) as? String != null) {
            title = intent?.extras?.get(TITLE_EXTRA_KEY) as String
        } else {
            CrashReporter.logMessage("${javaClass.simpleName} started with invalid or missing extra $TITLE_EXTRA_KEY")
            finish()
            title = null
        }

        val overrideUrl: String?
        if (intent?.extras?.get(OVERRIDE_URL_EXTRA_KEY) as? String != null) {
            overrideUrl = intent?.extras?.get(OVERRIDE_URL_EXTRA_KEY) as String
        } else {
            CrashReporter.logMessage("${javaClass.simpleName} started with invalid or missing extra $OVERRIDE_URL_EXTRA_KEY")
            finish()
            overrideUrl = null
        }

        // A null title leaves the toolbar with no title while the activity is finishing.
        findViewById<Toolbar>(R.id.basicToolbar).title = title

        findViewById<Toolbar>(R.id.basicToolbar).setNavigationOnClickListener { finish() }

        val webSettings = airbnbWebView.settings
        webSettings.javaScriptEnabled = true

        airbnbWebView.webViewClient = OverrideUrlWebViewClient()

        // Reached with null when the url extra was missing; finish() above does not stop this
        // call.
        airbnbWebView.loadUrl(overrideUrl)
    }

    override fun onBackPressed() {
        // Back walks the webview history first and leaves the activity only when no earlier page
        // is left.
        if (airbnbWebView.canGoBack()) {
            airbnbWebView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * [WebViewClient] subclass that overrides any attempt by the webview to load a url and instead
     * uses the webview to load the url.
     */
    class OverrideUrlWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            view.loadUrl(url)
            return true
        }

        /**
         * The request overload runs on newer platform versions and the url overload on older ones,
         * so both must do the same thing.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            view.loadUrl(request.url.toString())
            return true
        }
    }

    companion object {
        /**
         * The two keys differ in "extra" versus "extras"; createIntent writes both, so callers
         * must go through it.
         */
        private const val TITLE_EXTRA_KEY = "com.garberen.extra.airbnb_title"
        private const val OVERRIDE_URL_EXTRA_KEY = "com.garberen.extras.airbnb_override_url"

        /**
         * Static method for creating Intent for starting this activity
         *
         * @param context: Calling Context.
         * @param title: String for toolbar title.
         * @param overrideUrl: Url to load in the webView
         * @return Intent for starting this activity
         */
        fun createIntent(context: Context, title: String, overrideUrl: String): Intent {
            val intent = Intent(context, AirbnbOverrideWebViewActivity::class.java)
            intent.putExtra(TITLE_EXTRA_KEY, title)
            intent.putExtra(OVERRIDE_URL_EXTRA_KEY, overrideUrl)
            return intent
        }
    }
}
