/*
 * Opens a redirect URL from the launching intent in a WebView, with the app's auth token added as
 * a query parameter, and shows a blocking progress dialog while pages load. createIntent stores
 * the URL under the extra key that onCreate reads, and without that extra the activity finishes at
 * once. The WebView client keeps every navigation inside this WebView. It shows the dialog on each
 * page start and hides it on finish unless the URL matches the pattern. onPause hides the one
 * lazily built dialog and onDestroy dismisses it.
 */
package com.garberen.android.ui.payments

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.garberen.android.Application
import com.garberen.android.R.id.paymentsWebview
import com.niido.niidomd.R
import timber.log.Timber

class ClickPayActivity : AppCompatActivity() {
    /**
     * Built on first use, so it exists only once a page starts loading or a lifecycle callback
     * touches it. It can't be cancelled, so the user cannot back out of it while a page loads.
     */
    private val loadingDialog by lazy {
        ProgressDialog(this).apply {
            setMessage(getString(R.string.clickpay_loading))
            setCancelable(false)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_clickpay)

        // The return leaves onCreate right after finish, so no WebView setup or load happens
        // without a URL.
        val redirectUrl = intent.extras?.getString(EXTRA_REDIRECT_URL) ?: run {
            finish()
            return
        }

        with (findViewById<WebView>(paymentsWebview).settings) {
            javaScriptEnabled = true
        }

        // Both overloads load the URL themselves and return true, so links stay in this WebView.
        // The String overload serves older platform versions and the request overload newer ones.
        findViewById<WebView>(paymentsWebview).webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                Timber.d("""Loading url: $redirectUrl""")
                view.loadUrl(url)
                return true
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                Timber.d("""Loading url: $redirectUrl""")
                view.loadUrl(request.url.toString())
                return true
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                loadingDialog.show()
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // The query is left out so the auth token does not end up in the log
                Timber.d("""${url?.substringBefore('?') ?: "unknown url"}""")
                // A null URL leaves the dialog in whatever state onPageStarted left it.
                url?.let {
                    // The dialog stays up while the page is still on the portal host
                    if (!".*residentpay.example.*".toRegex().matches(it)) {
                        loadingDialog.hide()
                    }
                }
            }
        }


        val authToken = Application.getInstance().authToken

        // The token goes on as a single auth_token parameter after a '?', so a redirect of p is
        // loaded as p?auth_token=<token>.
        findViewById<WebView>(paymentsWebview).loadUrl("$redirectUrl?auth_token=$authToken")
    }

    override fun onResume() {
        super.onResume()
        Application.trackScreen("Clickpay SSO")
    }

    override fun onPause() {
        super.onPause()
        // Hiding keeps the dialog window from staying up over another screen, and onDestroy
        // dismisses it so it is released with the activity.
        loadingDialog.hide()
    }

    override fun onDestroy() {
        super.onDestroy()
        loadingDialog.dismiss()
    }

    companion object {
        private const val EXTRA_REDIRECT_URL = "com.garberen.android.extras.redirect_url"

        fun createIntent(context: Context, redirectUrl: String): Intent {
            val intent = Intent(context, ClickPayActivity::class.java)
            intent.putExtra(EXTRA_REDIRECT_URL, redirectUrl)
            return intent
        }
    }
}
