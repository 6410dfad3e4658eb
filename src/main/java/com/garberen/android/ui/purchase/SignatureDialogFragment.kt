/*
 * Collects a drawn signature in a titleless dialog after showing legal text as HTML. Submit is
 * enabled only while the agree box is ticked and the pad holds a signature. Both the pad and
 * checkbox listeners recompute that state. The attaching context must implement
 * SignatureSubmitListener and receives the bitmap on submit; the dialog does not dismiss itself.
 */
package com.garberen.android.ui.purchase

import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import com.github.gcacace.signaturepad.views.SignaturePad
import com.niido.niidomd.R
import kotlinx.android.synthetic.main.fragment_dialog_sign_and_submit.*

class SignatureDialogFragment : DialogFragment() {
    companion object SignatureDialogCompanion {
        fun newInstance(legalText: String?): SignatureDialogFragment {
            return SignatureDialogFragment().apply {
                val bundle = Bundle()
                bundle.putString("arg_legal_text", legalText)
                this.arguments = bundle
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_dialog_sign_and_submit, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar.setNavigationOnClickListener { activity?.onBackPressed() }
        // A null legal text argument renders as empty text.
        legalText.setHtml(arguments?.getString("arg_legal_text") ?: "")
        signaturePad.setOnSignedListener(object : SignaturePad.OnSignedListener {
            override fun onStartSigning() {
                signaturePadHint.visibility = View.INVISIBLE
            }

            override fun onSigned() {
                // Signing while the box is unticked leaves submit disabled; ticking the box later
                // enables it through the checkbox listener.
                submitSignature.isEnabled = checkboxAgree.isChecked
            }

            override fun onClear() {
                submitSignature.isEnabled = false
                signaturePadHint.visibility = View.VISIBLE
            }
        })
        checkboxAgree.setOnCheckedChangeListener { button, checked ->
            submitSignature.isEnabled = checked && !signaturePad.isEmpty
        }
        // Forces an unticked start each time the view is created, so the user must agree
        // explicitly.
        checkboxAgree.isChecked = false
        clearSignaturePadButton.setOnClickListener { signaturePad.clear() }
        submitSignature.setOnClickListener {
            // After onDetach the listener is null and taps do nothing.
            listener?.onSignatureSubmitted(signaturePad.signatureBitmap)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Window features must be requested before content is set, hence here before the dialog is
        // returned.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Unchecked cast: a host that does not implement the interface causes a ClassCastException
        // on attach.
        listener = context as SignatureSubmitListener
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    private var listener: SignatureSubmitListener? = null

    interface SignatureSubmitListener {
        fun onSignatureSubmitted(bitmap: Bitmap)
    }
}
