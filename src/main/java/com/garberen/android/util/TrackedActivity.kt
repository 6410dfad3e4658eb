package com.garberen.android.util

import android.support.v7.app.AppCompatActivity
import com.garberen.android.Application

/**
 * An activity that reports its screen name each time it resumes, unless shouldTrackScreen is off.
 */
abstract class TrackedActivity : AppCompatActivity() {
    abstract val screenName: String?
    open val shouldTrackScreen = true

    override fun onResume() {
        super.onResume()
        if (shouldTrackScreen) Application.trackScreen(screenName)
    }
}
