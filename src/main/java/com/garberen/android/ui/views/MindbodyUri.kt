/*
 * Parses the site address once, on first access, and exposes it read-only.
 */
package com.garberen.android.ui.views

import android.net.Uri

private val MINDBODY_URI by lazy {
    Uri.parse("https://www.mindbodyonline.com")
}
val mindbodyUri: Uri get() = MINDBODY_URI
