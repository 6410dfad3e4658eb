/*
 * Shows one URL in a WebView, with the URL and an analytics screen name passed as fragment
 * arguments. newInstance packs both into the arguments bundle, and onCreate reads them back,
 * failing if either is absent. onViewCreated then installs a WebViewClient and loads the URL with
 * the partial headers. The client shows the progress bar while a page loads and sends tel and
 * mailto links to other apps. canGoBack and goBack let a host step back through the WebView
 * history.
 */
package com.garberen.android.ui.events

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.core.view.isVisible
import com.garberen.android.api.Headers
import com.garberen.android.util.TrackedFragment
import com.niido.niidomd.R

// Displays the page at the given URL in a WebView, loaded with the app's request headers.
// tel: and mailto: links are handed off to the dialer and to a mail app.
class WebViewFragment : TrackedFragment() {

    companion object WebViewFragmentFactory {
        private const val ARG_URL = "ARG_URL"
        private const val ARG_GA_SCREEN_NAME = "ARG_GA_SCREEN_NAME"

        /**
         * Building the fragment through this factory is required, since onCreate throws when
         * either argument is missing.
         */
        fun newInstance(
            url: String,
            gaScreenName: String
        ): WebViewFragment {
            val fragment = WebViewFragment()
            val args = Bundle()
            args.putString(ARG_URL, url)
            args.putString(ARG_GA_SCREEN_NAME, gaScreenName)
            fragment.arguments = args
            return fragment
        }
    }

    private lateinit var url: String
    private lateinit var gaScreenName: String

    /**
     * TrackedFragment reports this name, which comes from the arguments and so is only readable
     * after onCreate has run.
     */
    override val screenName: String get() {
        return gaScreenName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment created without newInstance fails here at creation instead of later, when the
        // page would be loaded.
        url = this.arguments?.getString(ARG_URL) ?: throw IllegalStateException("ARG_URL not passed")
        gaScreenName = this.arguments?.getString(ARG_GA_SCREEN_NAME) ?: throw IllegalStateException("ARG_GA_SCREEN_NAME not passed")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_web_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The client is installed before loadUrl at the end of this method, so the first page load
        // already toggles the progress bar and has its links filtered.
        view.findViewById<WebView>(R.id.webViewFragmentWebView).webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // The progress bar is looked up through the fragment's current view, so the
                // callback does nothing if that view is already gone.
                this@WebViewFragment.view
                    ?.findViewById<ProgressBar>(R.id.webViewFragmentProgress)
                    ?.let { progress ->
                        progress.isVisible = true
                    }
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                this@WebViewFragment.view
                    ?.findViewById<ProgressBar>(R.id.webViewFragmentProgress)
                    ?.let { progress ->
                        progress.isVisible = false
                    }
            }

            // Both overloads go through handleUrl, and returning true stops the WebView from
            // loading the link itself; otherwise the default client decides.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return handleUrl(url) || super.shouldOverrideUrlLoading(view, url)
            }

            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                return handleUrl(request.url.toString()) || super.shouldOverrideUrlLoading(view, request)
            }

            private fun handleUrl(url: String): Boolean {
                // The scheme is the text before the first colon, compared case-sensitively; for
                // example tel:123 gives tel, while a URL without a colon yields the whole string
                // and falls to the else branch.
                return when (val scheme = url.split(":")[0]) {
                    "tel" -> {
                        // ACTION_DIAL opens the dialer with the number filled in but does not
                        // place the call.
                        val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
                        startActivity(intent)
                        true
                    }
                    "mailto" -> {
                        // ACTION_SENDTO with the mailto URI opens a mail composer only.
                        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
                        startActivity(intent)
                        true
                    }
                    else -> {
                        false
                    }
                }
            }
        }
        (view.findViewById<WebView>(R.id.webViewFragmentWebView)).loadUrl(url, Headers.getPartialHeaders())
    }

    /**
     * Returns false when there is no view, so a host can call it at any time to choose between
     * WebView history and its own back handling.
     */
    fun canGoBack(): Boolean {
        return view?.findViewById<WebView>(R.id.webViewFragmentWebView)?.canGoBack() ?: false
    }

    fun goBack() {
        view?.findViewById<WebView>(R.id.webViewFragmentWebView)?.goBack()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
