package com.garberen.android.ui.airbnb

import android.support.v4.widget.SwipeRefreshLayout
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.garberen.android.util.SwipeRefreshWebViewClient

/**
 * A matching url runs the reauth handler; all others load normally in the webview.
 */
class AirbnbReAuthWebViewClient(
        private val reAuthHandler: () -> Unit,
        swipeRefreshLayout: SwipeRefreshLayout) : SwipeRefreshWebViewClient(swipeRefreshLayout) {

    /**
     * Older platform versions call only this deprecated overload, so it must stay alongside the
     * request overload.
     */
    @Suppress("OverridingDeprecatedMember")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        return handleUrl(url)
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        return handleUrl(request.url.toString())
    }

    /**
     * Handles any url that will want to be loaded by the webView.
     *
     * @param url The url that is attempted to be loaded by the webView.
     * @return True if the url is [REAUTH_URL], False otherwise.
     */
    private fun handleUrl(url: String): Boolean {
        val isReAuthUrl = isReAuthUrl(url)

        if (isReAuthUrl) reAuthHandler()

        // True stops the webview from loading the custom scheme, which it could not open itself.
        return isReAuthUrl
    }

    /**
     * Checks to see if the url that the webView is trying to load is equal to [REAUTH_URL].
     *
     * @param url The url that is attempted to be loaded by the webView.
     * @return True if the url is [REAUTH_URL], False otherwise.
     */
    private fun isReAuthUrl(url: String): Boolean {
        // Exact string match, so a trailing slash or any query parameter makes the url load
        // normally.
        return url == REAUTH_URL
    }

    companion object {
        private const val REAUTH_URL = "garberen-niido://airbnb_reauth"
    }
}
