package com.garberen.android.util

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.OnLifecycleEvent
import android.support.v4.widget.SwipeRefreshLayout
import android.view.ViewTreeObserver
import android.webkit.WebView

/**
 * A SwipeRefreshLayout around a WebView takes every downward pull, so the page could not be
 * scrolled back up. This lets the pull refresh only while the page is at its top; it watches the
 * scrolling while its lifecycle is started.
 */
class NestedWebViewScrollingSwipeRefreshLayoutFixer(
    private val swipeRefreshLayout: SwipeRefreshLayout,
    private val webView: WebView
) : LifecycleObserver {

    private val scrollChangedListener = ViewTreeObserver.OnScrollChangedListener {
        swipeRefreshLayout.isEnabled = webView.scrollY == 0
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart() {
        swipeRefreshLayout.viewTreeObserver.addOnScrollChangedListener(scrollChangedListener)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop() {
        swipeRefreshLayout.viewTreeObserver.removeOnScrollChangedListener(scrollChangedListener)
    }
}
