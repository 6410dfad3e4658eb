/*
 * Shows a spinner of purchase options taken from a parcelable argument, keeps a price label in
 * step with the selection, and on Next opens a payment bottom sheet built from the chosen option
 * plus the shared arguments. Instances are meant to come from newInstance, because onCreate throws
 * when the "ARGUMENTS" parcelable is missing. When the sheet reports completion, the sheet becomes
 * non-cancelable and selectionCallback receives the option. A host can later call
 * setPaymentSheetCancelable, which finds the sheet by the same tag string passed to show.
 */
package com.garberen.android.ui.purchase

import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import com.garberen.android.model.PurchaseOption
import com.garberen.android.util.TrackedFragment
import com.niido.niidomd.R
import kotlinx.android.synthetic.main.fragment_purchase_options.view.*

open class PurchaseOptionsFragment : TrackedFragment() {
    companion object PurchaseOptionsFragmentCompanion {
        fun newInstance(purchaseOptionsArguments: PurchaseOptionsArguments): PurchaseOptionsFragment {
            return PurchaseOptionsFragment().apply {
                val bundle = Bundle()
                bundle.putParcelable("ARGUMENTS", purchaseOptionsArguments)
                arguments = bundle
            }
        }
    }

    override val screenName: String
        get() = purchaseOptionsArguments.screenName

    // Lazy, so getString runs only when first read, after onCreate has set
    // purchaseOptionsArguments; reading it before then throws
    // UninitializedPropertyAccessException.
    private val purchaseType: String by lazy { getString(purchaseOptionsArguments.purchaseType) }

    private lateinit var purchaseOptionsArguments: PurchaseOptionsArguments

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing bundle, a missing key or a parcelable of another type all fall through the
        // safe cast to the same IllegalArgumentException.
        this.purchaseOptionsArguments = arguments?.getParcelable<Parcelable>("ARGUMENTS") as? PurchaseOptionsArguments
                ?: throw IllegalArgumentException("ARGUMENTS is required")
    }

    // Set by the host; while null, completing payment still locks the sheet but nothing is
    // notified.
    var selectionCallback: ((PurchaseOption) -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_purchase_options, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val adapter = PurchaseOptionAdapter(requireContext(), purchaseOptionsArguments.purchaseOptions)
        view.purchaseOptionsSpinner.adapter = adapter

        view.purchaseOptionsSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The option comes from the row view's tag, not from the list by position, so a
                // row without a PurchaseOption tag leaves the price unchanged.
                val purchaseOption = (view?.tag as? PurchaseOption)
                purchaseOption?.let { updatePriceDisplay(purchaseOption) }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                // nop
            }
        }

        // Shows the price at once instead of waiting for the listener; with an empty options list
        // the position is -1 and the index lookup throws, so at least one option is required.
        val selectedIndex = view.purchaseOptionsSpinner.selectedItemPosition
        updatePriceDisplay(purchaseOptionsArguments.purchaseOptions[selectedIndex])

        view.purchaseOptionsNextButton.setOnClickListener {
            val selected = view.purchaseOptionsSpinner.selectedView.tag as? PurchaseOption
            selected?.let { purchaseOption ->
                val bottomSheetFragment = PaymentBottomSheetFragment.newInstance(buildPaymentArgs(purchaseOption))
                bottomSheetFragment.show(childFragmentManager, "FRAG_TAG_PAYMENTS_BOTTOM_SHEET")
                // Assigned right after show; the lambda captures purchaseOption, so the callback
                // reports the option chosen when Next was pressed even if the spinner changes
                // later.
                bottomSheetFragment.onCompleteAction = {
                    bottomSheetFragment.isCancelable = false
                    selectionCallback?.invoke(purchaseOption)
                }
            }
        }
    }

    fun setPaymentSheetCancelable() {
        // Returns null when no sheet is showing, making this call a no-op.
        val bottomSheetFragment = childFragmentManager.findFragmentByTag("FRAG_TAG_PAYMENTS_BOTTOM_SHEET") as? PaymentBottomSheetFragment
        bottomSheetFragment?.isCancelable = true
    }

    private fun updatePriceDisplay(selected: PurchaseOption) {
        val priceDisplay = getString(R.string.purchase_options_price_display, purchaseType, selected.price)
        // The safe call skips the update if the view is already gone.
        view?.purchaseOptionsCurrentlySelectedPrice?.text = priceDisplay
    }

    // Only the name and price vary with the selection; every other field is copied from this
    // fragment's arguments.
    private fun buildPaymentArgs(selected: PurchaseOption): PaymentArguments {
        return PaymentArguments(
                purchaseOptionName = selected.name,
                line1 = purchaseOptionsArguments.line1,
                line2 = purchaseOptionsArguments.line2,
                line3 = purchaseOptionsArguments.line3,
                price = selected.price,
                paymentMethod = purchaseOptionsArguments.paymentMethod,
                completeAction = purchaseOptionsArguments.completeAction)
    }
}
