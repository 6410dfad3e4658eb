/*
 * Builds the tenant's "My Unit" home screen from the cached current user and building: a column of
 * feature cards, then building tiles shown as one card or a snapping horizontal list. onResume
 * rebuilds the cards from the cached user and also starts a refresh of the user from the server;
 * pull-to-refresh starts the same refresh. Each rebuild throws away every card view, so any rating
 * or feedback typed into maintenance review cards is saved into a map keyed by review id before
 * the rebuild and written back afterwards. The card and tile callbacks start the matching
 * activities.
 */
package com.garberen.android.ui.home.myunit

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.annotation.StringRes
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.Snackbar
import android.support.v4.widget.NestedScrollView
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.LinearSnapHelper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast

import com.afollestad.materialdialogs.MaterialDialog
import com.garberen.android.Application
import com.garberen.android.api.ApiRequest
import com.garberen.android.api.moveinreport.MoveInReportApi
import com.garberen.android.api.user.CurrentUserRequest
import com.garberen.android.model.MaintenanceRequest
import com.garberen.android.model.MessageThread
import com.garberen.android.model.MoveInReport
import com.garberen.android.messagable.MaintenanceRequestMessagable
import com.garberen.android.ui.authorizedentrants.NewAuthorizedEntrantActivity
import com.garberen.android.ui.authorizedentrants.NewVisitorActivity
import com.garberen.android.ui.home.NavDrawerActivity
import com.garberen.android.ui.home.myunit.cards.AuthorizedEntrantsCard
import com.garberen.android.ui.home.myunit.cards.GuestsCard
import com.garberen.android.ui.home.myunit.cards.LeaseRenewalCard
import com.garberen.android.ui.home.myunit.cards.MaintenanceRequestsCard
import com.garberen.android.ui.home.myunit.cards.MaintenanceReviewCard
import com.garberen.android.ui.home.myunit.cards.MoveInReportCard
import com.garberen.android.ui.home.myunit.cards.PackagesCard
import com.garberen.android.ui.home.myunit.cards.RentCard
import com.garberen.android.ui.home.myunit.cards.ReservationCardHelper
import com.garberen.android.ui.home.myunit.cards.SurveyCardHelper
import com.garberen.android.ui.leaserenewal.LeaseRenewalChooseTermActivity
import com.garberen.android.ui.maintenancerequests.MaintenanceRequestActivity
import com.garberen.android.ui.messages.MessageThreadActivity
import com.garberen.android.ui.moveinreport.MoveInReportRoomActivity
import com.garberen.android.ui.moveinreport.summary.MoveInReportSummaryActivity
import com.garberen.android.ui.payments.ClickPayActivity
import com.garberen.android.ui.reservations.ReservableSpacesActivity
import com.garberen.android.ui.survey.SurveyActivity
import com.garberen.android.util.BuildingTileClickListener
import com.garberen.android.util.CrashReporter
import com.garberen.android.util.findChildrenByTag
import com.garberen.android.util.loadImage
import com.garberen.android.util.showToast
import com.niido.niidomd.R

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import org.json.JSONObject

class HomeActivity : NavDrawerActivity() {
  override val screenName = "My Unit"
  /**
   * The Coordinator layout that snackbars attach to, including the payment-portal fallback
   * snackbar in onRentCardAddClick.
   */
  override val snackbarParent: ViewGroup
    get() = findViewById<CoordinatorLayout>(R.id.homeContainer)

  private val adapter = BuildingAdapter()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_home)

    // The adapter is created once with the activity; refreshCards only swaps its tiles through
    // setTiles.
    findViewById<RecyclerView>(R.id.buildingTilesRecycler).adapter = adapter
    findViewById<RecyclerView>(R.id.buildingTilesRecycler).setHasFixedSize(true)
    // Keeps up to 10 tile views cached off screen so they are not rebound while scrolling back and
    // forth.
    findViewById<RecyclerView>(R.id.buildingTilesRecycler).setItemViewCacheSize(10)
    findViewById<RecyclerView>(R.id.buildingTilesRecycler).isDrawingCacheEnabled = true
    findViewById<RecyclerView>(R.id.buildingTilesRecycler).drawingCacheQuality = View.DRAWING_CACHE_QUALITY_HIGH
    // After a fling the snap helper settles the list with one tile in the centre.
    val snapHelper = LinearSnapHelper()
    snapHelper.attachToRecyclerView(findViewById<RecyclerView>(R.id.buildingTilesRecycler))

    findViewById<SwipeRefreshLayout>(R.id.homeSwipeRefreshLayout).setOnRefreshListener {
      fetchUser()
    }

    // The header stays elevated near the top or while scrolling up. For example, moving from 1900
    // to 2000 removes elevation, while moving from 2100 to 2000 keeps it.
    findViewById<NestedScrollView>(R.id.homeScrollView).setOnScrollChangeListener { _, _, scrollY, _, oldScrollY ->
      setHeaderElevated(scrollY < 1500 || scrollY < oldScrollY)
    }
  }

  override fun onResume() {
    super.onResume()
    // fetchUser is asynchronous, so refreshCards first draws the cached user and the fetch redraws
    // when the response arrives.
    fetchUser()
    refreshCards()
    // Puts back the review inputs saved in onPause, because refreshCards has just replaced those
    // views.
    restoreReviewInputs()
  }

  override fun onPause() {
    super.onPause()
    saveReviewInputs()
  }

  /**
   * Clearing both layouts first means repeated calls from onResume and fetchUser never duplicate
   * cards. Cards are added in the order below, so this order is their top-to-bottom order within
   * each section.
   */
  private fun refreshCards() {
    findViewById<LinearLayout>(R.id.activeCardsLayout).removeAllViews()
    findViewById<LinearLayout>(R.id.inactiveCardsLayout).removeAllViews()

    val user = Application.getInstance().currentUser

    if (user.hasFeature("surveys")) {
      // A survey card needs both the feature flag and non-null card data. With either missing,
      // nothing is added.
      user.surveyCardData?.let { surveyCardData ->
        SurveyCardHelper.addSurveyCard(surveyCardData, findViewById(R.id.activeCardsLayout), ::onSurveyStartClick)
      }
    }

    if (user.hasFeature("lease_renewal")) {
      user.leaseRenewal?.let { leaseRenewal ->
        LeaseRenewalCard.renderCard(leaseRenewal, findViewById(R.id.activeCardsLayout), ::onLeaseRenewalClick)
      }
    }

    if (user.hasFeature("move_in_reports")) {
      user.moveInReport?.let { moveInReport ->
        MoveInReportCard.addMoveInReport(moveInReport, findViewById(R.id.activeCardsLayout)) {
          onMoveInReportClicked(moveInReport)
        }
      }
    }

    if (user.hasFeature("maintenance")) {
      // Review cards always go to the active section. saveReviewInputs and restoreReviewInputs
      // rely on this, because they search only that layout.
      for (maintenanceReview in user.maintenanceReviews) {
        MaintenanceReviewCard.renderCard(maintenanceReview, findViewById(R.id.activeCardsLayout))
      }
    }

    user.rentCardData?.let { rentCardData ->
      val paymentsEnabled = user.hasFeature("payments_portal") &&
        Application.getInstance().currentBuilding.paymentPortalUrl.isNotBlank() ||
        user.hasFeature("payments") && user.clickpayRedirectUrl.isNotBlank()
      RentCard.addRentCard(rentCardData, findViewById(R.id.activeCardsLayout), paymentsEnabled, ::onRentCardAddClick)
    }

    if (user.hasFeature("visitors")) {
      val visitors = user.visitors
      // Each list card goes to the inactive section when its list is empty. The card is still
      // drawn either way.
      GuestsCard.renderCard(visitors, chooseCardsLayout(visitors), ::onGuestAddClick)
    }

    if (user.hasFeature("authorized_entrants")) {
      val entrants = user.authorizedEntrants
      AuthorizedEntrantsCard.renderCard(entrants, chooseCardsLayout(entrants), ::onAuthorizedEntrantAddClick)
    }

    if (user.hasFeature("reservable_spaces")) {
      val reservations = user.reservations
      val userRentables = user.userRentables
      // This card is active if either list has entries. For example, no reservations but one
      // rentable still places it in the active section.
      ReservationCardHelper.addReservationCard(reservations, userRentables,
        chooseCardsLayout(reservations, userRentables), ::onReservationAddClick)
    }

    if (user.hasFeature("maintenance")) {
      val maintenanceRequests = user.maintenanceRequests
      MaintenanceRequestsCard.renderCard(
        maintenanceRequests, chooseCardsLayout(maintenanceRequests),
        ::onMaintenanceRequestAddClick, ::onMaintenanceRequestClick
      )
    }

    if (user.hasFeature("packages")) {
      val packages = user.packages
      PackagesCard.addPackagesCard(packages, chooseCardsLayout(packages))
    }

    val buildingTiles = Application.getInstance().currentBuilding.buildingTiles

    // Exactly one tile uses the standalone card and hides the list. Zero tiles fall to the else
    // branch, which shows the list with nothing in it.
    if (buildingTiles.size == 1) {
      findViewById<CardView>(R.id.singleBuildingTileView).visibility = View.VISIBLE
      findViewById<RecyclerView>(R.id.buildingTilesRecycler).visibility = View.GONE
      val buildingTile = buildingTiles.first()

      findViewById<CardView>(R.id.singleBuildingTileView).setOnClickListener(BuildingTileClickListener(this, buildingTile))
      findViewById<TextView>(R.id.singleBuildingTileTitle).text = buildingTile.title
      findViewById<TextView>(R.id.singleBuildingTileSubtitle).text = buildingTile.subtitle
      findViewById<ImageView>(R.id.singleBuildingTileImage).loadImage(buildingTile.imageUrl)
    } else {
      findViewById<CardView>(R.id.singleBuildingTileView).visibility = View.GONE
      findViewById<RecyclerView>(R.id.buildingTilesRecycler).visibility = View.VISIBLE
      adapter.setTiles(buildingTiles)
    }
  }

  // Cards with nothing to show go to the inactive section
  private fun chooseCardsLayout(vararg lists: List<*>): LinearLayout {
    // A card goes to the active section when any passed list is non-empty. Calling this with no
    // lists would also choose the inactive section, since all() over nothing is true.
    return if (lists.all { it.isEmpty() }) {
      findViewById(R.id.inactiveCardsLayout)
    } else {
      findViewById(R.id.activeCardsLayout)
    }
  }

  private fun fetchUser() {
    // On success the stored user is replaced and the screen redrawn. On failure only the refresh
    // spinner is stopped and the error is handled.
    CurrentUserRequest.request({ jsonResult: JSONObject ->
      Application.getInstance().updateUser(jsonResult)
      // The save must come before refreshCards, which removes the review views and would otherwise
      // lose what was typed. The restore must come after, so it can write into the new views.
      saveReviewInputs()
      refreshCards()
      restoreReviewInputs()
      refreshBuildingTiles()
      refreshUserSections()
      findViewById<SwipeRefreshLayout>(R.id.homeSwipeRefreshLayout).isRefreshing = false
    }, { statusCode: Int?, message: String?, _: ApiRequest, _: JSONObject? ->
      findViewById<SwipeRefreshLayout>(R.id.homeSwipeRefreshLayout).isRefreshing = false
      // A 401 logs the user out and closes this screen. Any other status, including a null one,
      // only shows the returned message.
      if (statusCode == 401) {
        Application.getInstance().logout()
        finish()
      } else {
        showToast(message)
      }
    })
  }

  private fun onSurveyStartClick(surveyId: String) {
    startActivity(SurveyActivity.createIntent(this, surveyId))
  }

  private fun onRentCardAddClick() {
    val user = Application.getInstance().currentUser
    // The portal branch wins when both features are on and the portal URL is set, matching the
    // first half of paymentsEnabled in refreshCards.
    if (user.hasFeature("payments_portal") && Application.getInstance().currentBuilding.paymentPortalUrl.isNotBlank()) {
      val url = Application.getInstance().currentBuilding.paymentPortalUrl
      val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
      // resolveActivity returns null when no installed app can handle the URL. Calling
      // startActivity in that case would throw, so the snackbar is shown instead.
      if (browserIntent.resolveActivity(packageManager) != null) {
        startActivity(browserIntent)
      } else {
        CrashReporter.logMessage(
          "Unable to open payment portal url. Go fix it.",
          severity = "error",
          extraInformation = mapOf("payment_portal_url" to url)
        )
        // The indefinite snackbar stays on screen until dismissed, giving time to use the Copy URL
        // action.
        Snackbar.make(snackbarParent, "No browser found to open payment portal.", Snackbar.LENGTH_INDEFINITE)
          .setAction("Copy URL") {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText(url, url)
            clipboard.setPrimaryClip(clip)
          }
          .show()
      }
    } else if (user.hasFeature("payments")) {
      val redirectUrl = user.clickpayRedirectUrl
      startActivity(ClickPayActivity.createIntent(this, redirectUrl))
    }
  }

  private fun onGuestAddClick() {
    startActivity(NewVisitorActivity.createIntent(this))
  }

  private fun onMaintenanceRequestAddClick() {
    startActivity(MaintenanceRequestActivity.createIntent(this))
  }

  private fun onMaintenanceRequestClick(maintenanceRequest: MaintenanceRequest) {
    // A request that already has a server thread opens by id. Otherwise a thread is built locally
    // from the request and marked as repliable.
    maintenanceRequest.messageThreadId?.let {
      // If the maintenance request has a message thread id, use it.
      val intent = MessageThreadActivity.createIntent(this, it)
      startActivity(intent)
    } ?: run {
      // Otherwise open a repliable thread built from the maintenance request itself.
      val messagable = MaintenanceRequestMessagable.fromMaintenanceRequest(maintenanceRequest)
      val messageThread = MessageThread(messagable).apply { canReply = true }
      val intent = MessageThreadActivity.createIntent(this, messageThread)
      startActivity(intent)
    }
  }

  private fun onReservationAddClick() {
    startActivity(ReservableSpacesActivity.createIntent(this))
  }

  private fun onAuthorizedEntrantAddClick() {
    startActivity(NewAuthorizedEntrantActivity.createIntent(this))
  }

  /**
   * One review card's unsent rating and feedback text, as read back from its views.
   */
  data class MaintenanceReviewInput(
    val id: String,
    val rating: Float,
    val additionalFeedback: String
  )

  /**
   * Null until saveReviewInputs first runs, which happens in onPause or after a fetch. After that
   * it holds a map, which may be empty.
   */
  private var maintenanceReviewInputs: Map<String, MaintenanceReviewInput>? = null

  private fun onMoveInReportClicked(moveInReport: MoveInReport) {
    // The dialog cannot be cancelled, so the user waits until one of the two callbacks below
    // dismisses it.
    val progressDialog = MaterialDialog.Builder(this)
      .content(getString(R.string.move_in_report_dialog_loading))
      .progress(true, 0)
      .widgetColorRes(R.color.colorHeader)
      .cancelable(false)
      .show()
    val request: Call<MoveInReportApi.MoveInReportResponse> =
      MoveInReportApi.getApi().getMoveInReport(moveInReport.id!!)
    request.enqueue(object : Callback<MoveInReportApi.MoveInReportResponse> {
      override fun onResponse(call: Call<MoveInReportApi.MoveInReportResponse>, response: Response<MoveInReportApi.MoveInReportResponse>) {
        progressDialog.dismiss()
        if (response.isSuccessful) {
          val application = Application.getInstance()
          // The fetched report is stored on the application object before either report activity
          // starts.
          application.setMoveInReport(response.body()!!.moveInReport)

          // A started report opens its summary; otherwise the room-by-room flow begins.
          if (moveInReport.started) {
            val intent = MoveInReportSummaryActivity.createIntent(this@HomeActivity)
            startActivity(intent)
          } else {
            val intent = MoveInReportRoomActivity.createIntent(this@HomeActivity)
            startActivity(intent)
          }
        } else {
          // An unsuccessful HTTP status and a network failure both show the same toast, and the
          // dialog is dismissed in both paths.
          Toast.makeText(this@HomeActivity, R.string.move_in_report_error_communicating_with_server, Toast.LENGTH_LONG).show()
        }
      }

      override fun onFailure(call: Call<MoveInReportApi.MoveInReportResponse>, t: Throwable) {
        progressDialog.dismiss()
        Toast.makeText(this@HomeActivity, R.string.move_in_report_error_communicating_with_server, Toast.LENGTH_LONG).show()
      }
    })
  }

  private fun onLeaseRenewalClick() {
    startActivity(LeaseRenewalChooseTermActivity.createIntent(this))
  }

  private fun restoreReviewInputs() {
    // A null map means nothing has been saved yet, and an empty map means there were no review
    // cards. Both return early.
    if (maintenanceReviewInputs == null) {
      return
    }

    val maintenanceReviewFeedbackCardRecords: List<Pair<String, MaintenanceReviewInput>> = maintenanceReviewInputs!!.toList()

    if (maintenanceReviewFeedbackCardRecords.isEmpty()) {
      return
    }

    // Each review card carries its review id as the tag of an inner holder view. That id matches
    // the card to its saved input.
    val maintenanceReviewViews = findViewById<LinearLayout>(R.id.activeCardsLayout).findChildrenByTag("MaintenanceReviewCard")
    for (maintenanceReviewView in maintenanceReviewViews) {
      val maintenanceReviewId = maintenanceReviewView
        .findViewById<View>(R.id.maintenanceReviewIdHolder).tag as String

      // A card without a saved entry, such as a review that arrived with the latest fetch, keeps
      // its freshly rendered values.
      val input = maintenanceReviewInputs?.get(maintenanceReviewId) ?: continue

      maintenanceReviewView.findViewById<RatingBar>(R.id.maintenanceReviewCardRatingBar).rating = input.rating
      maintenanceReviewView.findViewById<EditText>(R.id.maintenanceReviewCardAdditionalFeedbackInput)
        .setText(input.additionalFeedback)
      // Drop focus from the feedback field once its text is restored.
      maintenanceReviewView.findViewById<EditText>(R.id.maintenanceReviewCardAdditionalFeedbackInput).clearFocus()
    }
  }

  /**
   * Reads every review card in the active section into a map keyed by review id, replacing any
   * earlier map. With duplicate ids, toMap keeps the last card's values.
   */
  private fun saveReviewInputs() {
    fun saveMaintenanceReviewFeedbackCardRecords(): List<Pair<String, MaintenanceReviewInput>> {
      val maintenanceReviewViews = findViewById<LinearLayout>(R.id.activeCardsLayout).findChildrenByTag("MaintenanceReviewCard")
      return maintenanceReviewViews.map { maintenanceReviewView ->
        val maintenanceReviewId = maintenanceReviewView.findViewById<View>(R.id.maintenanceReviewIdHolder).tag as String
        val rating = maintenanceReviewView.findViewById<RatingBar>(R.id.maintenanceReviewCardRatingBar).rating
        val additionalFeedback = maintenanceReviewView.findViewById<EditText>(R.id.maintenanceReviewCardAdditionalFeedbackInput).text.toString()
        val maintenanceReviewInput = MaintenanceReviewInput(
          id = maintenanceReviewId,
          rating = rating,
          additionalFeedback = additionalFeedback
        )
        maintenanceReviewId to maintenanceReviewInput
      }
    }

    maintenanceReviewInputs = saveMaintenanceReviewFeedbackCardRecords().toMap()
  }

  companion object {
    @JvmStatic
    @JvmOverloads
    fun createIntent(context: Context, @StringRes snackbarMessageId: Int? = null): Intent {
      val intent = Intent(context, HomeActivity::class.java)
      // With SINGLE_TOP plus CLEAR_TOP, an existing HomeActivity in the task is brought to the
      // front. Activities above it are finished and it receives the intent, instead of a second
      // copy being stacked.
      intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP

      // The message id is resolved to text now, with the context passed in. A null id adds no
      // extra. JvmOverloads also gives Java callers a version that takes only a context.
      snackbarMessageId?.let {
        intent.putExtra("md.extras.snackbar_message", context.getString(it))
      }

      return intent
    }
  }
}
