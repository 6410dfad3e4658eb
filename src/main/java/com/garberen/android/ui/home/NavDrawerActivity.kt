package com.garberen.android.ui.home

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.support.design.widget.NavigationView
import android.support.design.widget.Snackbar
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.view.ViewCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.garberen.android.Application
import com.garberen.android.ui.home.bulletin.BulletinActivity
import com.garberen.android.ui.home.deals.MarketActivity
import com.garberen.android.ui.home.iwantto.IWantToActivity
import com.garberen.android.ui.home.messages.MessagesActivity
import com.garberen.android.ui.home.myunit.HomeActivity
import com.garberen.android.ui.home.settings.SettingsActivity
import com.garberen.android.util.BuildingTileClickListener
import com.garberen.android.util.DensityUtils
import com.garberen.android.util.TrackedActivity
import com.garberen.android.util.setVisible
import com.niido.niidomd.R

/**
 * Base of the top-level screens: it puts the subclass's layout into the navigation drawer, whose
 * sections (My Unit, Messages, Bulletin, Market, Settings, the building's tiles, what each action
 * does) are shown as far as the user's features allow, with the unread count on Messages. It titles
 * the toolbar (navDrawerToolbar) of the subclass's layout, adds the "I want to…" button, shows the
 * message a caller passed in "md.extras.snackbar_message", and raises the header while the content
 * is scrolled.
 */
abstract class NavDrawerActivity : TrackedActivity() {
    abstract val snackbarParent: ViewGroup

    private val toolbar: Toolbar?
        get() = findViewById(R.id.navDrawerToolbar)

    private val drawerLayout: DrawerLayout
        get() = findViewById(R.id.navDrawerLayout)

    private val navigationView: NavigationView
        get() = findViewById(R.id.navDrawerNavigationView)

    override fun setContentView(layoutResID: Int) {
        super.setContentView(R.layout.activity_nav_drawer)
        layoutInflater.inflate(layoutResID, findViewById<FrameLayout>(R.id.navDrawerContent), true)
    }

    override fun onPostCreate(savedInstanceState: android.os.Bundle?) {
        super.onPostCreate(savedInstanceState)
        toolbar?.title = screenName
        val toggle = ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.nav_drawer_open, R.string.nav_drawer_close)
        drawerLayout.addDrawerListener(toggle)
        toggle.syncState()
        navigationView.setNavigationItemSelectedListener { item ->
            drawerLayout.closeDrawers()
            // The screen already showing is not started again.
            sectionIntent(item.itemId)?.takeIf { it.component?.className != javaClass.name }?.let { startActivity(it) }
            true
        }
        refreshBuildingTiles()

        layoutInflater.inflate(R.layout.nav_drawer_fab, snackbarParent, true)
        findViewById<View>(R.id.navDrawerFab).setOnClickListener { startActivity(IWantToActivity.createIntent(this)) }
        showSnackbarMessage()
    }

    /**
     * My Unit is started with SINGLE_TOP and CLEAR_TOP, so a form going back to it arrives here with
     * its message.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        showSnackbarMessage()
    }

    // A push raises the user's unread count and says so by this broadcast.
    private val unreadCountReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = refreshUserSections()
    }

    override fun onResume() {
        super.onResume()
        LocalBroadcastManager.getInstance(this).registerReceiver(unreadCountReceiver,
            IntentFilter("com.garberen.android.broadcast_event_update_unread_message_count"))
        refreshUserSections()
    }

    override fun onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(unreadCountReceiver)
        super.onPause()
    }

    /**
     * The feature sections and the unread count follow the current user. Called again whenever the
     * user's data changes.
     */
    fun refreshUserSections() {
        val user = Application.getInstance().currentUser ?: return
        navigationView.menu.findItem(R.id.navDrawerBulletin).isVisible = user.hasFeature("community")
        navigationView.menu.findItem(R.id.navDrawerMarket).isVisible = user.hasFeature("marketplace")
        updateMessageUnreadCount(user.unreadMessageCount)
    }

    override fun onBackPressed() {
        if (drawerLayout.isDrawerOpen(navigationView)) drawerLayout.closeDrawers() else super.onBackPressed()
    }

    private fun showSnackbarMessage() {
        intent.getStringExtra("md.extras.snackbar_message")?.let {
            Snackbar.make(snackbarParent, it, Snackbar.LENGTH_LONG).show()
            intent.removeExtra("md.extras.snackbar_message")
        }
    }

    private fun sectionIntent(itemId: Int): Intent? = when (itemId) {
        R.id.navDrawerMyUnit -> HomeActivity.createIntent(this)
        R.id.navDrawerMessages -> MessagesActivity.createIntent(this)
        R.id.navDrawerBulletin -> BulletinActivity.newIntent(this)
        R.id.navDrawerMarket -> MarketActivity.createIntent(this)
        R.id.navDrawerSettings -> SettingsActivity.createIntent(this)
        R.id.navDrawerActionsInfo -> Intent(this, ActionsInfoActivity::class.java)
        else -> null
    }

    /**
     * The drawer lists the building's tiles under their section; each opens like its card on My
     * Unit. Called again whenever the building is fetched anew.
     */
    fun refreshBuildingTiles() {
        val tiles = Application.getInstance().currentBuilding?.buildingTiles.orEmpty()
        val buildingItem = navigationView.menu.findItem(R.id.navDrawerBuilding)
        buildingItem.isVisible = tiles.isNotEmpty()
        buildingItem.subMenu.clear()
        for (tile in tiles) {
            buildingItem.subMenu.add(tile.title).setOnMenuItemClickListener {
                drawerLayout.closeDrawers()
                BuildingTileClickListener(this, tile).onClick(navigationView)
                true
            }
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
        showUnreadCount(count)
    }

    private fun showUnreadCount(count: Int) {
        (navigationView.menu.findItem(R.id.navDrawerMessages).actionView as TextView).apply {
            text = count.toString()
            setVisible(count > 0)
        }
    }
}
