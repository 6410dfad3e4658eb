/*
 * Stateless phone helpers: a check for a telephony radio, an ACTION_DIAL intent that opens the
 * dialer prefilled without placing a call, and a clipboard copy.
 */
package com.garberen.android.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.telephony.TelephonyManager

object PhoneUtils {

  @JvmStatic
  fun hasPhoneService(context: Context): Boolean {
    val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    // Any phone type other than PHONE_TYPE_NONE counts as having service.
    return tm.phoneType != TelephonyManager.PHONE_TYPE_NONE
  }

  @JvmStatic
  fun createDialIntent(phoneNumber: String): Intent {
    return Intent(Intent.ACTION_DIAL).apply {
      data = Uri.parse("tel:${phoneNumber}")
    }
  }

  @JvmStatic
  fun copyPhoneNumber(context: Context, phoneNumber: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // The number serves as both the clip's label and its text.
    clipboard.setPrimaryClip(ClipData.newPlainText(phoneNumber, phoneNumber))
  }

}
