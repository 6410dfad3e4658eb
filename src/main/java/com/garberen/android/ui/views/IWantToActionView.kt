/*
 * Clickable tile that shows an icon, a verb and an action name for one of a fixed set of actions.
 * The init block inflates the layout first. Then the action property reads an integer attribute
 * from XML, maps it through Action.fromCode and fills the inflated views. Kotlin runs init blocks
 * and property initializers in textual order, so the inflation must stay above action, or
 * findViewById would find nothing.
 */
package com.garberen.android.ui.views

import android.content.Context
import android.os.Build
import android.support.annotation.DrawableRes
import android.support.annotation.StringRes
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView

import com.niido.niidomd.R

class IWantToActionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : ConstraintLayout(context, attrs, defStyle) {
    init {
        isClickable = true

        // View.setForeground exists only from API 23, so older devices get no ripple foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            context.obtainStyledAttributes(
                intArrayOf(android.R.attr.selectableItemBackgroundBorderless)
            ).let {
                foreground = it.getDrawable(0)
                it.recycle()
            }
        }

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.view_i_want_to_action, this)
    }

    /**
     * Null when there are no XML attributes, when the attribute is absent, or when it holds -1. It
     * is set only at construction.
     */
    val action = if (attrs == null) {
        null
    } else {
        context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.IWantToActionView,
            0,
            0
        ).let {
            val result = if (it.hasValue(0)) {
                // A stored value of 2 becomes RESERVATION and sets the reservation icon and texts.
                // Any value outside -1 through 7 throws IllegalArgumentException during inflation.
                val value = it.getInt(0, -1)
                Action.fromCode(value).apply {
                    setIconAndText(this)
                }
            } else {
                null
            }

            it.recycle()
            result
        }
    }

    /**
     * Chooses one drawable and two string resources per action. The when covers every constant, so
     * each val is assigned before use.
     */
    private fun setIconAndText(action: Action?) {
        if (action == null) return

        @DrawableRes val iconId: Int
        @StringRes val verbId: Int
        @StringRes val actionNameId: Int

        when (action) {
            Action.BULLETIN -> {
                iconId = R.drawable.ic_bulletin
                verbId = R.string.iwt_action_verb_bulletin_board
                actionNameId = R.string.iwt_action_name_bulletin_board
            }

            Action.MAINTENANCE_REQUEST -> {
                iconId = R.drawable.ic_maintenance
                verbId = R.string.iwt_action_verb_maintenance_request
                actionNameId = R.string.iwt_action_name_maintenance_request
            }

            Action.RESERVATION -> {
                iconId = R.drawable.ic_reservations_small
                verbId = R.string.iwt_action_verb_reservation
                actionNameId = R.string.iwt_action_name_reservation
            }

            Action.PAYMENTS_PORTAL -> {
                iconId = R.drawable.ic_dollar
                verbId = R.string.iwt_action_verb_payments_portal
                actionNameId = R.string.iwt_action_name_payments_portal
            }

            Action.PAYMENT -> {
                iconId = R.drawable.ic_dollar
                verbId = R.string.iwt_action_verb_payments
                actionNameId = R.string.iwt_action_name_payments
            }

            Action.VISITOR -> {
                iconId = R.drawable.ic_guests_small
                verbId = R.string.iwt_action_verb_visitors
                actionNameId = R.string.iwt_action_name_visitors
            }

            Action.AUTHORIZED_ENTRANT -> {
                iconId = R.drawable.ic_authorized_entrant_small
                verbId = R.string.iwt_action_verb_authorized_entrant
                actionNameId = R.string.iwt_action_name_authorized_entrant
            }

            Action.REGISTER_PET -> {
                iconId = R.drawable.ic_pets_black_24dp
                verbId = R.string.iwt_action_verb_register_pet
                actionNameId = R.string.iwt_action_name_register_pet
            }
        }

        // These ids must exist in view_i_want_to_action, which the init block has already inflated
        // into this view.
        findViewById<ImageView>(R.id.iWantToActionIcon).setImageResource(iconId)
        findViewById<TextView>(R.id.iWantToActionVerb).setText(verbId)
        findViewById<TextView>(R.id.iWantToActionName).setText(actionNameId)
    }

    /**
     * fromCode maps the integers explicitly rather than by ordinal, so reordering constants does
     * not change the XML codes. A new constant needs both a case there and a branch in
     * setIconAndText.
     */
    enum class Action {
        BULLETIN,
        MAINTENANCE_REQUEST,
        RESERVATION,
        PAYMENTS_PORTAL,
        PAYMENT,
        VISITOR,
        AUTHORIZED_ENTRANT,
        REGISTER_PET;

        companion object {
            fun fromCode(code: Int): Action? = when (code) {
                -1 -> null
                0 -> BULLETIN
                1 -> MAINTENANCE_REQUEST
                2 -> RESERVATION
                3 -> PAYMENTS_PORTAL
                4 -> PAYMENT
                5 -> VISITOR
                6 -> AUTHORIZED_ENTRANT
                7 -> REGISTER_PET
                else -> throw IllegalArgumentException("Unknown value $code")
            }
        }
    }
}
