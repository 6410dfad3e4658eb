/*
 * Shows a bottom-sheet dialog that summarises a payment from a PaymentArguments parcel and lets
 * the user confirm it. newInstance stores the parcel in the fragment arguments, onCreate reads it
 * back, and onViewCreated fills the title, info lines, price, method and button label from it. The
 * host sets onCompleteAction to receive the confirm tap.
 */
package com.garberen.android.ui.purchase

import android.os.Bundle
import android.support.design.widget.BottomSheetDialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.garberen.android.util.DebouncedClickListener
import com.garberen.android.util.setTextOrHide
import com.niido.niidomd.R

open class PaymentBottomSheetFragment : BottomSheetDialogFragment() {

    companion object {
        private const val ARGUMENTS = "ARGUMENTS"

        fun newInstance(paymentArguments: PaymentArguments) = PaymentBottomSheetFragment().apply {
            arguments = Bundle().apply {
                putParcelable(ARGUMENTS, paymentArguments)
            }
        }
    }

    /**
     * Plain field outside the arguments bundle, so a recreated fragment starts with null and a tap
     * then only disables the button.
     */
    var onCompleteAction: (() -> Unit)? = null

    private lateinit var paymentArguments: PaymentArguments

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Fails fast when the fragment was built without newInstance, since every view binding
        // below reads these arguments.
        paymentArguments = arguments?.getParcelable(ARGUMENTS) ?: throw IllegalArgumentException("$ARGUMENTS is required")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.bottom_sheet_dialog_fragment_payment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Taps are debounced at 500 ms and the button is disabled before the callback, so repeated
        // taps cannot fire the action twice; nothing here re-enables it.
        view.findViewById<Button>(R.id.bsPaymentCompleteButton)?.setOnClickListener(object : DebouncedClickListener(500L) {
            override fun onDebouncedClick(v: View) {
                view.findViewById<Button>(R.id.bsPaymentCompleteButton).isEnabled = false
                onCompleteAction?.invoke()
            }
        })

        view.findViewById<TextView>(R.id.bsPaymentTitle).text =
                getString(R.string.bs_payment_title_purchase, paymentArguments.purchaseOptionName)

        view.findViewById<TextView>(R.id.bsPaymentInfoLine1).text = paymentArguments.line1
        view.findViewById<TextView>(R.id.bsPaymentInfoLine2).text = paymentArguments.line2
        // line3 is the only nullable info line, so it alone goes through setTextOrHide.
        view.findViewById<TextView>(R.id.bsPaymentInfoLine3).setTextOrHide(paymentArguments.line3)
        view.findViewById<TextView>(R.id.bsPaymentPrice).text = paymentArguments.price
        view.findViewById<TextView>(R.id.bsPaymentMethod).text = paymentArguments.paymentMethod

        // completeAction is a string resource id, resolved first and then formatted into the
        // button label string.
        val completeActionText = getString(paymentArguments.completeAction)
        view.findViewById<Button>(R.id.bsPaymentCompleteButton).text =
                getString(R.string.bs_payment_button_complete, completeActionText)
    }
}
