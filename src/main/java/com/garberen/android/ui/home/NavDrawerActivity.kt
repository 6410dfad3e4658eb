package com.garberen.android.ui.home

import android.support.design.widget.Snackbar
import android.support.v4.view.ViewCompat
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.ViewGroup
import com.garberen.android.Application
import com.garberen.android.util.DensityUtils
import com.garberen.android.util.TrackedActivity
import com.niido.niidomd.R

/**
 * Base of the top-level screens: it titles the toolbar (navDrawerToolbar) of the subclass's
 * layout, shows the message a caller passed in "md.extras.snackbar_message", and raises the
 * header while the content is scrolled.
 */
abstract class NavDrawerActivity : TrackedActivity() {
    abstract val snackbarParent: ViewGroup

    private val toolbar: Toolbar?
        get() = findViewById(R.id.navDrawerToolbar)

    override fun onPostCreate(savedInstanceState: android.os.Bundle?) {
        super.onPostCreate(savedInstanceState)
        toolbar?.title = screenName
        intent.getStringExtra("md.extras.snackbar_message")?.let {
            Snackbar.make(snackbarParent, it, Snackbar.LENGTH_LONG).show()
            intent.removeExtra("md.extras.snackbar_message")
        }
    }

    fun setHeaderElevated(elevated: Boolean) {
        toolbar?.let { ViewCompat.setElevation(it, if (elevated) DensityUtils.dpToPx(this, 4).toFloat() else 0f) }
    }

    /**
     * The header is raised while the list is scrolled away from its top.
     */
    fun attachScrollListener(recyclerView: RecyclerView) {
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                setHeaderElevated(recyclerView.canScrollVertically(-1))
            }
        })
    }

    /**
     * The contextual action bar takes the toolbar's place while it shows.
     */
    fun setActionModeActive(active: Boolean) {
        toolbar?.visibility = if (active) View.INVISIBLE else View.VISIBLE
    }

    fun updateMessageUnreadCount(count: Int) {
        Application.getInstance().currentUser?.unreadMessageCount = count
    }
}
