/*
 * Inflates a review card for one maintenance request, where the user either rates the request with
 * optional feedback or dismisses it. Submit sends a ReviewMaintenanceRequest and dismiss sends a
 * DismissMaintenanceRequest, and both use a RetrySnackbarCallback anchored on the parent layout.
 * Either success removes the request from the application cache and removes the card from the
 * parent. Only the review path also shows a toast and hides the keyboard.
 */
package com.garberen.android.ui.home.myunit.cards

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast
import com.garberen.android.Application
import com.garberen.android.api.RetrySnackbarCallback
import com.garberen.android.api.maintenance.DismissMaintenanceRequest
import com.garberen.android.api.maintenance.ReviewMaintenanceRequest
import com.garberen.android.model.MaintenanceRequest
import com.garberen.android.util.hideKeyboard
import com.garberen.android.util.inflate
import com.garberen.android.util.showKeyboard
import com.niido.niidomd.R
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Locale

object MaintenanceReviewCard {

    private val shortDateFormat = SimpleDateFormat("M/d/y", Locale.US)

    fun renderCard(maintenanceRequest: MaintenanceRequest, linearLayout: LinearLayout) {
        val cardLayout = linearLayout.inflate(R.layout.my_unit_card_maintenance_review)
        linearLayout.addView(cardLayout)
        // The fixed tag on the card and the request id stored on the holder view let the card and
        // its request be read back from the view tree.
        cardLayout.tag = "MaintenanceReviewCard"

        cardLayout.findViewById<View>(R.id.maintenanceReviewIdHolder).tag = maintenanceRequest.id

        val completedAt = maintenanceRequest.completedAt
        // With no completedAt the formatted value is null, and null is passed as the format
        // argument. Otherwise the date shows as unpadded month/day/year in the US locale.
        val formattedCompletedAt: String? = if (completedAt != null)
            shortDateFormat.format(completedAt.time) else null
        val title = cardLayout.findViewById<TextView>(R.id.maintenanceReviewCardTitle)
        title.text = cardLayout.context.getString(
            R.string.formatted_my_unit_card_title_maintenance_review,
            formattedCompletedAt
        )

        val summary = cardLayout.findViewById<TextView>(R.id.maintenanceReviewCardSummary)
        summary.text = maintenanceRequest.summary

        val ratingBar = cardLayout.findViewById<RatingBar>(R.id.maintenanceReviewCardRatingBar)
        // Any rating change, whatever its value, shows the keyboard on the feedback field.
        ratingBar.onRatingBarChangeListener = RatingBar.OnRatingBarChangeListener { _, _, _ ->
            val feedbackInput = cardLayout.findViewById<EditText>(R.id.maintenanceReviewCardAdditionalFeedbackInput)
            feedbackInput.showKeyboard()
        }

        val submitButton = cardLayout.findViewById<Button>(R.id.maintenanceReviewCardSubmitButton)
        submitButton.setOnClickListener {
            val feedbackInput = cardLayout.findViewById<EditText>(R.id.maintenanceReviewCardAdditionalFeedbackInput)
            val feedback = feedbackInput.text.toString()
            // The rating is truncated to whole stars, so 3.5 becomes 3. The feedback is sent as
            // typed, even when it is empty.
            val stars = ratingBar.rating.toInt()
            val request = ReviewMaintenanceRequest(
                maintenanceRequest, stars, feedback,
                object : RetrySnackbarCallback(linearLayout, R.string.error_submitting_maintenance_review) {
                    override fun onSuccess(jsonResult: JSONObject) {
                        Application.getInstance().cache.removeMaintenanceRequest(maintenanceRequest)
                        Toast.makeText(cardLayout.context, R.string.msg_maintenance_review_success, Toast.LENGTH_SHORT).show()
                        val feedbackInput = cardLayout.findViewById<EditText>(R.id.maintenanceReviewCardAdditionalFeedbackInput)
                        // The keyboard is hidden before the card is removed, while the input is
                        // still attached.
                        feedbackInput.hideKeyboard()
                        linearLayout.removeView(cardLayout)
                    }
                }
            )
            request.send()
        }

        val dismissButton = cardLayout.findViewById<Button>(R.id.maintenanceReviewCardDismissButton)
        dismissButton.setOnClickListener {
            // Dismiss sends no rating or feedback, and it reports errors with the same string that
            // the review path uses.
            val request = DismissMaintenanceRequest(
                maintenanceRequest,
                object : RetrySnackbarCallback(linearLayout, R.string.error_submitting_maintenance_review) {
                    override fun onSuccess(jsonResult: JSONObject) {
                        Application.getInstance().cache.removeMaintenanceRequest(maintenanceRequest)
                        linearLayout.removeView(cardLayout)
                    }
                }
            )
            request.send()
        }
    }
}
