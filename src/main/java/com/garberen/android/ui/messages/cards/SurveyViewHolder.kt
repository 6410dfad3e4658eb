/*
 * Binds a survey card that shows its name and expiry text. Tapping anywhere on the card opens the
 * survey screen for that messagable.
 */
package com.garberen.android.ui.messages.cards

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.niido.niidomd.R
import com.garberen.android.messagable.ExpiringMessagable
import com.garberen.android.ui.survey.SurveyActivity

class SurveyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * Captures the bound survey. bind installs a new listener each time, so a recycled card opens
     * the survey it currently shows. messagableId must be non-null when the card is tapped, or the
     * !! throws.
     */
    private class SurveyClickListener(private val view: View, private val surveyMessagable: ExpiringMessagable) : View.OnClickListener {
        override fun onClick(v: View?) {
            view.context.startActivity(SurveyActivity.createIntent(view.context, surveyMessagable.messagableId!!))
        }
    }

    fun bind(surveyMessagable: ExpiringMessagable) {
        itemView.findViewById<TextView>(R.id.surveyMessagableName).text = surveyMessagable.name
        itemView.findViewById<TextView>(R.id.surveyMessagableExpiresOn).text = surveyMessagable.expiresOn
        itemView.setOnClickListener(SurveyClickListener(itemView, surveyMessagable))
    }
}
