/*
 * Builds the move-in report card. It inflates the card layout, appends it to the given
 * LinearLayout and fills in the due date and days left from the report. The single button is
 * labelled resume if the report was started and start if not. A click on it only forwards to the
 * caller's callback.
 */
package com.garberen.android.ui.home.myunit.cards

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.garberen.android.model.MoveInReport
import com.garberen.android.util.inflate
import com.niido.niidomd.R
import java.text.SimpleDateFormat
import java.util.Locale

object MoveInReportCard {

    /**
     * Month and day without zero padding, so March 5 formats as "3/5"; one instance serves every
     * card this object builds.
     */
    private val shortDateFormat = SimpleDateFormat("M/d", Locale.US)

    fun addMoveInReport(moveInReport: MoveInReport, linearLayout: LinearLayout, onGetStartedClick: () -> Unit) {
        val moveInReportCard = linearLayout.inflate(R.layout.my_unit_card_move_in_report)
        linearLayout.addView(moveInReportCard)
        val dueAt = shortDateFormat.format(moveInReport.dueAt)
        val daysLeft = moveInReport.daysLeft
        // daysLeft picks the plural form and the short date fills it in, so with 1 day left the
        // singular English form is used.
        moveInReportCard.findViewById<TextView>(R.id.moveInReportDueBy).text =
                moveInReportCard.context.resources.getQuantityString(R.plurals.my_unit_card_move_in_report_due_by, daysLeft, dueAt)
        moveInReportCard.findViewById<TextView>(R.id.moveInReportDaysLeft).text =
                moveInReportCard.context.resources.getQuantityString(R.plurals.my_unit_card_move_in_report_days_left, daysLeft, daysLeft)
        moveInReportCard.findViewById<Button>(R.id.moveInReportStartButton).text =
                if (moveInReport.started) moveInReportCard.context.getString(R.string.my_unit_card_move_in_button_resume)
                else moveInReportCard.context.getString(R.string.my_unit_card_move_in_button_start)
        moveInReportCard
                .findViewById<Button>(R.id.moveInReportStartButton)
                .setOnClickListener(StartClickListener(onGetStartedClick))
    }

    private class StartClickListener(private val onGetStartedClick: () -> Unit): View.OnClickListener {
        override fun onClick(view: View) {
            onGetStartedClick()
        }
    }
}
