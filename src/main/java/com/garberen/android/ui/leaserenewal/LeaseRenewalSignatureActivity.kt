/*
 * Collects a drawn signature for a lease renewal term option and uploads it to finalize the
 * renewal. createIntent puts the term option id into the intent, and onCreate reads it back before
 * wiring the signature pad so that signing enables the submit button and clearing disables it.
 * Submit clicks pass through a DebouncedClickListener subclass to uploadSignature, which shows a
 * progress dialog, sends the pad's bitmap and enqueues the API call. The callback hides the
 * dialog, then either returns RESULT_OK and finishes or shows an error toast.
 */
package com.garberen.android.ui.leaserenewal

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.github.gcacace.signaturepad.views.SignaturePad
import com.garberen.android.api.MessageResponse
import com.garberen.android.api.SuccessResponse
import com.garberen.android.api.leaserenewal.LeaseRenewalApi
import com.garberen.android.util.CrashReporter
import com.garberen.android.util.DebouncedClickListener
import androidx.core.view.isVisible
import com.garberen.android.util.toRequestBody
import com.niido.niidomd.R
import kotlinx.android.synthetic.main.activity_lease_renewal_signature.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LeaseRenewalSignatureActivity : AppCompatActivity() {
    /**
     * Set in onCreate before any listener is attached; if the extra is missing the activity
     * finishes instead, so uploadSignature never runs without it.
     */
    private lateinit var termOptionId: String
    private val leaseRenewalApi: LeaseRenewalApi by lazy { LeaseRenewalApi.getApi() }
    /**
     * Built lazily on first use; cancelable(false) keeps the user from dismissing it while the
     * upload is in flight.
     */
    private val savingDialog: MaterialDialog by lazy {
        MaterialDialog.Builder(this@LeaseRenewalSignatureActivity)
                .content(R.string.dialog_content_saving)
                .progress(true, 0)
                .cancelable(false).build()
    }

    companion object {
        fun createIntent(context: Context, termOptionId: String): Intent {
            val intent = Intent(context, LeaseRenewalSignatureActivity::class.java)
            // This key must match the one read back in onCreate.
            intent.putExtra("extras.term_option_id", termOptionId)

            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lease_renewal_signature)
        // A missing extra is logged and the activity finishes; the return leaves onCreate before
        // any view is wired.
        termOptionId = intent.extras?.getString("extras.term_option_id") ?: run {
            CrashReporter.logMessage("LeaseRenewalSignatureActivity started without termOptionId extra")
            finish()
            return
        }

        basicToolbar.setTitle(R.string.lease_renewal_signature_title)
        basicToolbar.setNavigationOnClickListener { onBackPressed() }
        // A term option id of "-1" means the lease is not being renewed
        if (termOptionId == "-1") {
            leaseRenewalSignatureText.setText(R.string.lease_renewal_signature_text_no_renew)
        }
        // Hint and submit button follow the pad: the hint hides when a stroke starts, submit is
        // enabled once signed, and clearing restores both.
        leaseRenewalSignaturePad.setOnSignedListener(object : SignaturePad.OnSignedListener {
            override fun onStartSigning() {
                leaseRenewalSignaturePadHint.isVisible = false
            }

            override fun onSigned() {
                leaseRenewalSignatureSubmitButton.isEnabled = true
            }

            override fun onClear() {
                leaseRenewalSignaturePadHint.isVisible = true
                leaseRenewalSignatureSubmitButton.isEnabled = false
            }
        })
        leaseRenewalSignatureClearButton.setOnClickListener { leaseRenewalSignaturePad.clear() }
        leaseRenewalSignatureSubmitButton.setOnClickListener(SubmitClickListener(clickDelay = 500L, activity = this))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismissing here keeps a dialog still shown during an upload from outliving the destroyed
        // activity's window.
        savingDialog.dismiss()
    }

    private fun uploadSignature() {
        savingDialog.show()
        // The bitmap is taken when submit fires, so it reflects the pad as drawn at that moment.
        val signatureBitmap = leaseRenewalSignaturePad.signatureBitmap
        val signatureRequestBody = toRequestBody(signatureBitmap)

        leaseRenewalApi.finalizeRenewal(termOptionId, signatureRequestBody)
                .enqueue(object : Callback<SuccessResponse> {
                    override fun onResponse(call: Call<SuccessResponse>, response: Response<SuccessResponse>) {
                        savingDialog.hide()
                        // Both checks are needed: a 2xx response whose body says success=false
                        // falls through, finds no error body, and shows the generic network error.
                        if (response.isSuccessful && response.body()?.success == true) {
                            // The result is set before finish so the caller receives RESULT_OK.
                            setResult(Activity.RESULT_OK)
                            finish()
                            Toast.makeText(this@LeaseRenewalSignatureActivity, R.string.lease_renewal_message_success, Toast.LENGTH_SHORT).show()
                            return
                        }

                        // If we get here, something went wrong
                        val errorBody = response.errorBody()
                        val errorMessage =
                                if (errorBody != null) {
                                    // For non-2xx responses, the server's message is parsed out of
                                    // the error body.
                                    MessageResponse.converter().convert(errorBody)?.message
                                } else {
                                    getString(R.string.network_error_message)
                                }
                        Toast.makeText(this@LeaseRenewalSignatureActivity, errorMessage, Toast.LENGTH_SHORT)
                                .show()
                    }

                    // Called for transport failures such as no connectivity, where there is no
                    // HTTP response at all.
                    override fun onFailure(call: Call<SuccessResponse>, t: Throwable) {
                        savingDialog.hide()
                        Toast.makeText(this@LeaseRenewalSignatureActivity, R.string.network_error_message, Toast.LENGTH_SHORT)
                                .show()
                        t.printStackTrace()
                    }
                })
    }

    /**
     * Being nested lets it call the private uploadSignature; the 500 ms delay is handed to
     * DebouncedClickListener.
     */
    private class SubmitClickListener(
            private val clickDelay: Long,
            private val activity: LeaseRenewalSignatureActivity
    ) : DebouncedClickListener(clickDelay) {
        override fun onDebouncedClick(v: View) {
            activity.uploadSignature()
        }
    }
}
