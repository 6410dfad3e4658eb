/*
 * Shows an intro page in a WebView, loaded from the app's base URL with partial request headers,
 * plus a skip button that closes the screen. Back steps through the web page history before
 * leaving the activity.
 */
package com.garberen.android.ui.firsttimeuser

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import com.garberen.android.Application
import com.garberen.android.api.Headers
import com.niido.niidomd.R

class LoginIntroActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_intro)
        findViewById<WebView>(R.id.loginIntroWebView).apply {
            // JavaScript is enabled before loadUrl so page scripts run from the first load.
            settings.javaScriptEnabled = true
        }.also {
            // With a WebViewClient set, links and redirects load inside this WebView instead of
            // being handed to another app.
            it.webViewClient = WebViewClient()
        }.loadUrl(
            Application.getInstance().baseUrl + "api/login_intro/redirect",
            Headers.getPartialHeaders()
        )
        findViewById<Button>(R.id.skipLoginIntroButton).setOnClickListener {
            finish()
        }
    }

    override fun onBackPressed() {
        // Only when the WebView has no history left does back close the activity.
        if (findViewById<WebView>(R.id.loginIntroWebView).canGoBack()) {
            findViewById<WebView>(R.id.loginIntroWebView).goBack()
        } else {
            super.onBackPressed()
        }
    }

    companion object Factory {
        @JvmStatic
        fun createIntent(context: Context) = Intent(context, LoginIntroActivity::class.java)
    }
}
