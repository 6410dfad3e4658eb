package com.garberen.android.util

import android.support.v4.app.Fragment
import com.garberen.android.Application

/**
 * A fragment that reports its screen name each time it resumes.
 */
abstract class TrackedFragment : Fragment() {
    abstract val screenName: String?

    override fun onResume() {
        super.onResume()
        Application.trackScreen(screenName)
    }
}
