/*
 * Inflates the survey card layout, appends it to the given layout, and fills in the survey's name
 * and its expiry text. Tapping Start passes the survey id to onStartClick, and the caller decides
 * what happens next.
 */
package com.garberen.android.ui.home.myunit.cards

import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.garberen.android.model.SurveyCardData
import com.garberen.android.util.inflate
import com.niido.niidomd.R

object SurveyCardHelper {

    fun addSurveyCard(
        surveyCardData: SurveyCardData,
        linearLayout: LinearLayout,
        onStartClick: (surveyId: String) -> Unit
    ) {
        // Add card
        val surveySessionCard = linearLayout.inflate(R.layout.my_unit_card_survey)
        linearLayout.addView(surveySessionCard)

        // Set name
        surveySessionCard.findViewById<TextView>(R.id.surveyCardName).text = surveyCardData.name

        // Set expiration date
        surveySessionCard.findViewById<TextView>(R.id.surveyCardDueBy).text = surveyCardData.expiresOn

        // Set start button click listener
        surveySessionCard.findViewById<Button>(R.id.surveyCardStartButton).setOnClickListener {
            // The id is read when the button is tapped, not when the card is built.
            onStartClick(surveyCardData.surveyId!!)
        }
    }
}
