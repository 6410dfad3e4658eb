/*
 * Shows one deal passed in through the launching intent: cover image, company as toolbar title,
 * and HTML details rendered with inline images. The redeem button branches on redemptionType:
 * "instructions" opens a dialog whose web view loads a server page, and "web" opens the deal's
 * redemption URL in a custom tab. The dialog and its web view are built lazily on first use and
 * reused, hidden on pause and dismissed on destroy. The opened deal and any web redemption are
 * passed to BuildingStore.
 */
package com.garberen.android.ui.home.deals

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.v7.app.AppCompatActivity
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import com.afollestad.materialdialogs.MaterialDialog
import com.garberen.android.Application
import com.garberen.android.api.Headers
import com.garberen.android.model.Deal
import com.garberen.android.store.BuildingStore
import com.garberen.android.util.HtmlImageGetter
import com.garberen.android.util.loadImage
import com.garberen.android.util.CustomTabLauncher.openCustomTab
import com.garberen.android.util.setVisible
import com.niido.niidomd.R
import kotlinx.android.synthetic.main.activity_deal.*

class DealActivity : AppCompatActivity() {
  companion object {
    /**
     * The extra key must match the one onCreate reads back with getParcelable.
     */
    fun createIntent(context: Context, deal: Deal): Intent {
      val intent = Intent(context, DealActivity::class.java)
      intent.putExtra("md.extras.deal", deal)
      return intent
    }
  }

  // True while the app bar offset is 0, that is, fully expanded; the offset listener in onCreate
  // keeps it current.
  private var appBarExpanded = true

  // Built once on first access and reused; the done button only hides it, so the web view keeps
  // its loaded page between redemptions.
  private val redemptionDialog: MaterialDialog by lazy {
    MaterialDialog.Builder(this)
        .customView(R.layout.dialog_deal_redemption, false)
        .positiveText(R.string.deal_redemption_dialog_button_text_done)
        .cancelable(false)
        .onPositive(MaterialDialog.SingleButtonCallback { dialog, _ -> dialog.hide() })
        .build()
  }

  // Looked up from the dialog's custom view, so first access also builds the dialog; it is
  // nullable because the views are found by id.
  private val redemptionWebView: WebView? by lazy {
    val customView = this.redemptionDialog.customView
    val progressBar =
        customView?.findViewById<ProgressBar>(R.id.dealRedemptionLoadingProgressBar)
    val webView = customView?.findViewById<WebView>(R.id.dealRedemptionWebView)
    webView?.webViewClient = object : WebViewClient() {
      override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        progressBar?.setVisible(true)
      }

      override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        progressBar?.setVisible(false)

        // update WebView's height to fit the page
        webView?.let {
          val layoutParams = it.layoutParams
          layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
          it.layoutParams = layoutParams
        }
      }
    }
    webView
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_deal)

    // A missing extra closes the activity at once, before any view is bound or BuildingStore is
    // told of a deal.
    val deal = intent.extras?.getParcelable<Deal>("md.extras.deal")
    if (deal == null) {
      finish()
      return
    }
    BuildingStore.selectDeal(deal)

    dealsAppBarLayout.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
      // Any offset other than 0 means the bar is partly or fully collapsed.
      override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        this@DealActivity.appBarExpanded = verticalOffset == 0
      }
    })
    dealToolbar.setNavigationOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View) {
        this@DealActivity.onBackPressed()
      }
    })
    dealCoverImage.loadImage(deal.coverImageUrl)
    dealToolbar.title = deal.company
    // The overload taking FROM_HTML_MODE_COMPACT exists only from API 24 (N), so older devices use
    // the form without flags.
    dealDetails.text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      Html.fromHtml(
          deal.details, Html.FROM_HTML_MODE_COMPACT, HtmlImageGetter(this, dealDetails), null
      )
    } else {
      Html.fromHtml(
          deal.details, HtmlImageGetter(this, dealDetails), null
      )
    }
    dealRedeemButton.setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View) {
        // Any other redemptionType leaves the button doing nothing.
        when (deal.redemptionType) {
          "instructions" -> showRedemptionDialog(deal)
          "web" -> openWeb(deal)
        }
      }
    })
  }

  override fun onPause() {
    super.onPause()
    // hide rather than dismiss keeps the dialog and its loaded page for reuse after the activity
    // resumes.
    redemptionDialog.hide()
  }

  override fun onDestroy() {
    super.onDestroy()
    // Dismissed here, so the hidden dialog and its web view do not outlive the activity.
    redemptionDialog.dismiss()
  }

  private fun showRedemptionDialog(deal: Deal) {
    val webViewUrl =
        "${Application.getInstance().baseUrl}api/deals/${deal.id}/redeem_webview.html"
    // The page is loaded only while the web view has no URL, so reopening the dialog shows the
    // page already loaded. For deal id 42 the URL is the base URL followed by
    // api/deals/42/redeem_webview.html, requested with the partial headers.
    if (redemptionWebView?.url == null) {
      redemptionWebView?.loadUrl(webViewUrl, Headers.getPartialHeaders())
    }
    redemptionDialog.show()
  }

  private fun openWeb(deal: Deal) {
    // A web deal without a URL does nothing rather than open an empty tab.
    val url = deal.redemptionUrl ?: return
    // The redemption is recorded only once a URL is known to exist, just before the tab opens.
    BuildingStore.selectDealRedemption(deal)
    openCustomTab(url, this)
  }
}
