/*
 * Lists community bulletin posts in two tabs: the user's own posts at position 0 and all posts at
 * position 1. Clicking a post's reply or conversation action opens a message thread for it. The
 * selected tab's position decides which loader runs on swipe-to-refresh, on tab selection and in
 * onResume; swipe passes true so the request bypasses its cache, and the others pass false. Both
 * loaders share one adapter, whose items are replaced on each successful response, and both toggle
 * the same refresh spinner and empty-state layout. A toolbar menu item opens the screen for
 * creating a post.
 */
package com.garberen.android.ui.home.bulletin

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.annotation.StringRes
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.TabLayout
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.garberen.android.Application
import com.garberen.android.api.ApiRequest
import com.garberen.android.api.RetrySnackbarCallback
import com.garberen.android.api.community.FetchCommunityPosts
import com.garberen.android.api.community.FetchMyPosts
import com.garberen.android.messagable.CommunityPost
import com.garberen.android.model.MessageThread
import com.garberen.android.ui.home.NavDrawerActivity
import com.garberen.android.ui.messages.MessageThreadActivity
import com.garberen.android.util.setVisible
import com.garberen.android.util.tintMenuIcons
import com.niido.niidomd.R
import org.json.JSONObject

class BulletinActivity : NavDrawerActivity() {

    private val title = "Bulletin"

    companion object {
        /**
         * Builds the launch intent. The message resource is turned into a string here and stored
         * under the snackbar extra only when one is given, so a null argument leaves the intent
         * without that extra.
         */
        @JvmStatic
        fun newIntent(context: Context, @StringRes snackbarMessage: Int? = null): Intent {
            val intent = Intent(context, BulletinActivity::class.java)

            if (snackbarMessage != null) {
                intent.putExtra("md.extras.snackbar_message", context.getString(snackbarMessage))
            }

            return intent
        }
    }

    /**
     * Created on first access, which happens when onCreate attaches it to the recycler. The two
     * callbacks are this activity's reply and conversation handlers.
     */
    val adapter: BulletinPostAdapter by lazy {
        BulletinPostAdapter(::onReplyClick, ::onConversationClick)
    }

    override val screenName get() = title

    override val snackbarParent: ViewGroup get() {
        return findViewById<CoordinatorLayout>(R.id.bulletinContainer)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_bulletin)

        findViewById<Toolbar>(R.id.navDrawerToolbar).inflateMenu(R.menu.menu_bulletin)

        // The menu is tinted after inflateMenu because before that call the toolbar menu holds no
        // bulletin items to tint.
        tintMenuIcons(findViewById<Toolbar>(R.id.navDrawerToolbar).menu, ContextCompat.getColor(this, R.color.white))

        findViewById<Toolbar>(R.id.navDrawerToolbar).setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.bulletinMenuAdd -> {
                    val intent = CreateCommunityPostActivity.createIntent(this)
                    startActivity(intent)
                    true
                }
                else -> false
            }
        }

        findViewById<RecyclerView>(R.id.bulletinRecycler).adapter = adapter

        // Only positions 0 and 1 start a load. The flag is true here so the request skips its
        // cached response.
        findViewById<SwipeRefreshLayout>(R.id.bulletinSwipeLayout)
            .setOnRefreshListener {
                when (findViewById<TabLayout>(R.id.navDrawerTabLayout).selectedTabPosition) {
                    0 -> loadMyPosts(true)
                    1 -> loadAllPosts(true)
                }
            }

        findViewById<SwipeRefreshLayout>(R.id.bulletinSwipeLayout)
            .setColorSchemeResources(android.R.color.holo_blue_bright)

        findViewById<TabLayout>(R.id.navDrawerTabLayout).setVisible(true)

        // Selecting a tab loads its posts without forcing a refresh and sets the empty-state text
        // that matches that tab. Reselecting a tab or leaving one does nothing.
        findViewById<TabLayout>(R.id.navDrawerTabLayout).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                when (tab.position) {
                    0 -> {
                        loadMyPosts(false)
                        findViewById<TextView>(R.id.bulletinNoPostsText).setText(R.string.no_my_community_posts_message)
                    }
                    1 -> {
                        loadAllPosts(false)
                        findViewById<TextView>(R.id.bulletinNoPostsText).setText(R.string.no_community_posts_message)
                    }
                }
            }

            override fun onTabReselected(tab: TabLayout.Tab) { }
            override fun onTabUnselected(tab: TabLayout.Tab) { }
        })

        attachScrollListener(findViewById(R.id.bulletinRecycler))
    }

    /**
     * Reloads the selected tab each time the screen comes to the front. This covers the first
     * display after onCreate and the return from creating a post or viewing a thread.
     */
    override fun onResume() {
        super.onResume()

        when (findViewById<TabLayout>(R.id.navDrawerTabLayout).selectedTabPosition) {
            0 -> loadMyPosts(false)
            1 -> loadAllPosts(false)
        }
    }

    /**
     * On success the parsed posts replace the adapter items and the spinner stops; the empty
     * layout shows only for zero posts, so 3 posts hide it. On failure the base callback's own
     * handling runs first, then the spinner stops and the empty layout is shown, while the adapter
     * keeps whatever posts it already held.
     */
    private fun loadMyPosts(isRefresh: Boolean) {
        val request = FetchMyPosts(object: RetrySnackbarCallback(
            findViewById(R.id.bulletinRecycler),
            R.string.error_refreshing_community_posts) {

            override fun onSuccess(jsonResult: JSONObject) {
                val communityPosts = CommunityPost.parseList(jsonResult)
                updateAdapter(communityPosts)
                findViewById<SwipeRefreshLayout>(R.id.bulletinSwipeLayout)?.isRefreshing = false
                findViewById<LinearLayout>(R.id.bulletinNoPostsLayout).setVisible(communityPosts.size == 0)
            }

            override fun onFailure(responseCode: Int?,
                                   message: String?,
                                   failedRequest: ApiRequest,
                                   result: JSONObject?) {

                super.onFailure(responseCode, message, failedRequest, result)

                findViewById<SwipeRefreshLayout>(R.id.bulletinSwipeLayout)?.isRefreshing = false
                findViewById<LinearLayout>(R.id.bulletinNoPostsLayout).setVisible(true)
            }
        })

        // A pull-to-refresh load asks the request to skip its cache; other loads leave the
        // request's cache setting as it is.
        if (isRefresh) {
            request.skipCache()
        }

        request.send()
    }

    /**
     * Handles results the same way as loadMyPosts but fetches every community post. The refresh
     * flag goes through setForceRefresh on the chained request instead of skipCache.
     */
    private fun loadAllPosts(isRefresh: Boolean) {
        FetchCommunityPosts(object: RetrySnackbarCallback(
            findViewById(R.id.bulletinRecycler),
            R.string.error_refreshing_community_posts
        ) {

            override fun onSuccess(jsonResult: JSONObject) {
                val communityPosts = CommunityPost.parseList(jsonResult)
                updateAdapter(communityPosts)
                findViewById<SwipeRefreshLayout>(R.id.bulletinSwipeLayout)?.isRefreshing = false
                findViewById<LinearLayout>(R.id.bulletinNoPostsLayout).setVisible(communityPosts.size == 0)
            }

            override fun onFailure(responseCode: Int?,
                                   message: String?,
                                   failedRequest: ApiRequest,
                                   result: JSONObject?) {

                super.onFailure(responseCode, message, failedRequest, result)

                findViewById<SwipeRefreshLayout>(R.id.bulletinSwipeLayout)?.isRefreshing = false
                findViewById<LinearLayout>(R.id.bulletinNoPostsLayout).setVisible(true)
            }
        })
            .setForceRefresh(isRefresh)
            .send()
    }

    private fun updateAdapter(posts: List<CommunityPost>) {
        adapter.items = posts
    }

    /**
     * Records a reply event tagged with the post subject, then opens a thread built from the post
     * with replying enabled.
     */
    private fun onReplyClick(post: CommunityPost) {
        Application.trackEvent("Bulletin Post", "Reply", post.subject)

        val dummyThread = MessageThread(post)
        dummyThread.canReply = true
        startActivity(MessageThreadActivity.createIntent(this, dummyThread))
    }

    /**
     * Unlike onReplyClick, this records no event and also copies the post's mainMessageId onto the
     * thread before opening it.
     */
    private fun onConversationClick(post: CommunityPost) {
        val dummyThread = MessageThread(post)
        dummyThread.canReply = true
        dummyThread.mainMessageId = post.mainMessageId

        startActivity(MessageThreadActivity.createIntent(this, dummyThread))
    }
}
