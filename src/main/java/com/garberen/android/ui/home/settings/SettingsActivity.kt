/*
 * Shows the settings screen: the signed-in user's profile, links to other settings screens, the
 * terms and privacy pages, sign-out and build information. onCreate binds the profile from the
 * Application user and attaches a click listener to each card. Most listeners extend
 * DebouncedClickListener and hold the activity so they can start screens or call its private
 * loadUrl. The terms and privacy pages open in one lazily built dialog whose WebView is looked up
 * on each use. The change-photo screen is started with request code 332, and onActivityResult
 * re-binds the profile when that code returns.
 */
package com.garberen.android.ui.home.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.design.widget.CoordinatorLayout
import android.support.v7.widget.CardView
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.afollestad.materialdialogs.MaterialDialog
import com.garberen.android.Application
import com.garberen.android.ui.home.NavDrawerActivity
import com.garberen.android.ui.settings.ChangePasswordActivity
import com.garberen.android.ui.settings.ChangePhotoActivity
import com.garberen.android.ui.settings.CreateFeedbackActivity
import com.garberen.android.ui.settings.NotificationSettingsActivity
import com.garberen.android.util.DebouncedClickListener
import com.garberen.android.util.loadImage
import com.niido.niidomd.R

class SettingsActivity : NavDrawerActivity() {
  /**
   * Built on first access, so the dialog and its web view layout are inflated only when needed;
   * the same instance is reused for every page.
   */
  private val dialog: MaterialDialog by lazy {
    MaterialDialog.Builder(this)
      .customView(R.layout.dialog_webview, false)
      .build()
  }

  /**
   * Found again on each access rather than cached; it is null when the dialog has no custom view,
   * and loadUrl then skips loading.
   */
  private val webView: WebView? get() = dialog.customView?.findViewById(R.id.settingsDialogWebView)
  private val title = "Settings"

  override val screenName: String?
    get() = title

  /**
   * The base class attaches snackbars to this container.
   */
  override val snackbarParent: ViewGroup
    get() = findViewById<CoordinatorLayout>(R.id.settingsContainer)

  public override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_settings)

    // The profile is bound only after setContentView, because bindProfile looks up views in that
    // layout.
    bindProfile()

    // Handy shortcut to clear the cache: every seventh tap on the user info clears it.
    findViewById<ConstraintLayout>(R.id.settingsUserInfoLayout).setOnClickListener {
      // clickCount is an instance field, so it starts again from zero whenever the activity is
      // recreated; the cache is cleared on taps 7, 14, 21 and so on.
      clickCount += 1
      if (clickCount % 7 == 0) {
        Application.getInstance().clearCache()
        val toast = Toast.makeText(this, "Cleared the cache directory.", Toast.LENGTH_SHORT)
        toast.show()
      }
    }

    // Each listener is given 500 as its debounce, passed to the DebouncedClickListener base.
    findViewById<CardView>(R.id.settingsChangePhoto).setOnClickListener(
      ChangePhotoClickListener(500L, 500L, this)
    )
    findViewById<CardView>(R.id.settingsNotification).setOnClickListener(
      NotificationClickListener(500L, 500L, this)
    )
    findViewById<CardView>(R.id.settingsChangePassword).setOnClickListener {
      startActivity(Intent(this, ChangePasswordActivity::class.java))
    }
    findViewById<CardView>(R.id.settingsFeedback).setOnClickListener(
      FeedbackClickListener(500L, 500L, this)
    )
    findViewById<CardView>(R.id.settingsTermsOfService).setOnClickListener(
      TermsClickListener(500L, 500L, this)
    )
    findViewById<CardView>(R.id.settingsPrivacyPolicy).setOnClickListener(
      PrivacyClickListener(500L, 500L, this)
    )
    // Sign-out needs no activity reference, because it only calls the Application.
    findViewById<CardView>(R.id.settingsSignOut).setOnClickListener(
      SettingsActivity.SignOutClickListener(500L, 500L)
    )

    val versionText = findViewById<TextView>(R.id.settingsBuildInfoVersionText)
    versionText.setText(getString(R.string.settings_build_version, "3.15.30"))

    val buildText = findViewById<TextView>(R.id.settingsBuildInfoBuildNumberText)
    buildText.setText(
      getString(
        R.string.settings_build_number_and_hash,
        34,
        "679f2e52"
      )
    )
  }

  public override fun onDestroy() {
    super.onDestroy()
    // The dialog is dismissed here so its window does not outlive the activity.
    dialog.dismiss()
  }

  public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    when (requestCode) {
      // Returning from the change photo screen
      332 -> {
        // The user held by the Application is re-read, so a changed photo or other field is shown
        // without restarting the screen.
        bindProfile()
      }
      else -> super.onActivityResult(requestCode, resultCode, data)
    }
  }

  private fun bindProfile() {
    val user = Application.getInstance().currentUser
    findViewById<TextView>(R.id.settingsNameText).text = user.name
    findViewById<TextView>(R.id.settingsEmailText).text = user.email
    findViewById<TextView>(R.id.settingsPhoneText).text = user.phone

    val avatarView = findViewById<ImageView>(R.id.settingsAvatarImage)
    // The avatar is loaded into the view through the loadImage utility, using the user's avatar
    // value.
    avatarView.loadImage(user.avatar)
  }

  private fun loadUrl(url: String) {
    // The dialog is shown before loading, so its custom view exists when the web view is looked
    // up.
    dialog.show()
    webView?.loadUrl(url)
  }

  class ChangePhotoClickListener(
    private val interval: Long,
    debounce: Long,
    private val activity: SettingsActivity
  ) : DebouncedClickListener(debounce) {
    override fun onDebouncedClick(v: View) {
      val intent = Intent(activity, ChangePhotoActivity::class.java)
      // This request code must match the one checked in onActivityResult, or the profile will not
      // refresh after a photo change.
      activity.startActivityForResult(intent, 332)
    }
  }

  class NotificationClickListener(
    private val interval: Long,
    debounce: Long,
    private val activity: SettingsActivity
  ) : DebouncedClickListener(debounce) {
    override fun onDebouncedClick(v: View) {
      val intent = Intent(activity, NotificationSettingsActivity::class.java)
      activity.startActivity(intent)
    }
  }

  class FeedbackClickListener(
    private val interval: Long,
    debounce: Long,
    private val activity: SettingsActivity
  ) : DebouncedClickListener(debounce) {
    override fun onDebouncedClick(v: View) {
      val intent = Intent(activity, CreateFeedbackActivity::class.java)
      activity.startActivity(intent)
    }
  }

  class TermsClickListener(
    private val interval: Long,
    debounce: Long,
    private val activity: SettingsActivity
  ) : DebouncedClickListener(debounce) {
    override fun onDebouncedClick(v: View) {
      // The terms URL comes from a string resource, and the page opens in the shared dialog.
      activity.loadUrl(activity.getString(R.string.config_url_terms_of_service))
    }
  }

  class PrivacyClickListener(
    private val interval: Long,
    debounce: Long,
    private val activity: SettingsActivity
  ) : DebouncedClickListener(debounce) {
    override fun onDebouncedClick(v: View) {
      activity.loadUrl(activity.getString(R.string.config_url_privacy_policy))
    }
  }

  class SignOutClickListener(
    private val interval: Long,
    debounce: Long
  ) : DebouncedClickListener(debounce) {
    override fun onDebouncedClick(v: View) {
      Application.getInstance().logout()
    }
  }

  private var clickCount = 0

  companion object {
    @JvmStatic
    fun createIntent(context: Context, snackbarMessage: Int? = null): Intent {
      val intent = Intent(context, SettingsActivity::class.java)
      if (snackbarMessage != null) intent.putExtra("md.extras.snackbar_message", context.getString(snackbarMessage))
      return intent
    }
  }
}
