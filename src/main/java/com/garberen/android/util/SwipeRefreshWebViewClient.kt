/*
 * Ties a SwipeRefreshLayout spinner to WebView loading: it turns on when a page starts and off
 * when the page finishes or when an HTTP or network error is reported. The class is open so
 * subclasses can add handling; each override sets the spinner before calling the WebViewClient
 * default.
 */
package com.garberen.android.util

import android.graphics.Bitmap
import android.support.v4.widget.SwipeRefreshLayout
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import timber.log.Timber

open class SwipeRefreshWebViewClient(private val swipeRefreshLayout: SwipeRefreshLayout) : WebViewClient() {

  /**
   * These error callbacks can also fire for subresources, so the spinner may stop before the main
   * page finishes.
   */
  override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
    Timber.d("errorResponse: %s", errorResponse?.data)
    swipeRefreshLayout.isRefreshing = false
    super.onReceivedHttpError(view, request, errorResponse)
  }

  override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
    Timber.d("error: %s", error.toString())
    swipeRefreshLayout.isRefreshing = false
    super.onReceivedError(view, request, error)
  }

  override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
    swipeRefreshLayout.isRefreshing = true
    super.onPageStarted(view, url, favicon)
  }

  override fun onPageFinished(view: WebView?, url: String?) {
    swipeRefreshLayout.isRefreshing = false
    super.onPageFinished(view, url)
  }

}
