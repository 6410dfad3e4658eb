/*
 * Shows a move-in report's rooms in a list and collects a signature to finalize the report. The
 * report is read from the Application's saved profile on every access, never from the intent, and
 * onResume reloads its rooms into RoomsAdapter, which SummaryAdapter wraps between a title row and
 * a finish row. Tapping a room opens MoveInReportRoomActivity. Tapping finish adds
 * SignatureDialogFragment, and the bitmap later passed to onSignatureSubmitted is uploaded while a
 * progress dialog stays up until the call ends.
 */
package com.garberen.android.ui.moveinreport.summary

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.support.v4.app.FragmentTransaction
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.widget.Toast

import com.afollestad.materialdialogs.MaterialDialog
import com.garberen.android.Application
import com.garberen.android.api.SuccessResponse
import com.garberen.android.api.moveinreport.MoveInReportApi
import com.garberen.android.model.MoveInReport
import com.garberen.android.model.MoveInReportRoom
import com.garberen.android.ui.moveinreport.MoveInReportRoomActivity
import com.garberen.android.ui.purchase.SignatureDialogFragment
import com.garberen.android.util.toRequestBody
import com.h6ah4i.android.widget.advrecyclerview.decoration.SimpleListDividerDecorator
import com.niido.niidomd.R

import kotlinx.android.synthetic.main.activity_move_in_report_summary.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MoveInReportSummaryActivity : AppCompatActivity(), SignatureDialogFragment.SignatureSubmitListener {

  companion object {
    /**
     * The intent carries no extras because the report is taken from the Application instead.
     */
    fun createIntent(context: Context): Intent = Intent(context, MoveInReportSummaryActivity::class.java)
  }

  private val service: MoveInReportApi = MoveInReportApi.getApi()

  /**
   * Created with the activity so that onResume refreshes the same instance that SummaryAdapter
   * wraps.
   */
  private val roomsAdapter = RoomsAdapter { onRoomClick(it) }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setContentView(R.layout.activity_move_in_report_summary)
    val summaryAdapter = SummaryAdapter(roomsAdapter) {
      onFinishClick()
    }
    roomsRecycler.adapter = summaryAdapter
    roomsRecycler.layoutManager = LinearLayoutManager(this)
    roomsRecycler.addItemDecoration(SimpleListDividerDecorator(ContextCompat.getDrawable(this, R.drawable.list_divider), true))
  }

  override fun onResume() {
    super.onResume()
    Application.trackScreen("Move In Report Summary")
    // Runs on every resume, so changes made in a room screen show when the user comes back; the
    // whole list is replaced and redrawn.
    roomsAdapter.rooms = report.moveInReportRooms
    roomsAdapter.notifyDataSetChanged()
  }

  /**
   * Throws IllegalStateException when no saved profile is set; as a getter, each use sees the
   * current value.
   */
  private val report: MoveInReport
    get() = Application.getInstance().savedProfile ?: throw IllegalStateException("No MoveInReport to show")

  private fun onRoomClick(room: MoveInReportRoom) {
    startActivity(MoveInReportRoomActivity.createIntent(this, room.id, false))
  }

  private fun onFinishClick() {
    val newFragment = SignatureDialogFragment.newInstance(report.legalText)
    val transaction = supportFragmentManager.beginTransaction()
    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
    // Placed over the whole content view and pushed to the back stack, so Back removes the
    // signature dialog rather than closing the activity.
    transaction.add(android.R.id.content, newFragment, "fragment_sign_and_submit")
    transaction.addToBackStack(null)
    transaction.commit()
  }

  /**
   * Built on first use and not cancelable by the user, so it stays up until a callback dismisses
   * it.
   */
  private val savingDialog: MaterialDialog by lazy {
    MaterialDialog.Builder(this)
        .content(R.string.dialog_content_saving)
        .progress(true, 0)
        .cancelable(false)
        .build()
  }

  override fun onSignatureSubmitted(bitmap: Bitmap) {
    savingDialog.show()
    val bitmapRequestBody = toRequestBody(bitmap)
    service.finalizeMoveInReport(report.id, bitmapRequestBody)
        .enqueue(object : Callback<SuccessResponse> {
          override fun onResponse(call: Call<SuccessResponse>?, response: Response<SuccessResponse>) {
            savingDialog.dismiss()
            // Only a successful HTTP response whose body reports success closes the screen; any
            // other response just dismisses the dialog and leaves the report open.
            if (response.isSuccessful) {
              val body = response.body()
              if (body != null && body.success) {
                Toast.makeText(this@MoveInReportSummaryActivity, "Move In checklist signed successfully", Toast.LENGTH_SHORT).show()
                finish()
              }
            }

          }

          override fun onFailure(call: Call<SuccessResponse>?, t: Throwable) {
            savingDialog.dismiss()
            t.printStackTrace()
            Toast.makeText(this@MoveInReportSummaryActivity, "Error signing checklist", Toast.LENGTH_SHORT).show()
          }
        })
  }

  override fun onDestroy() {
    super.onDestroy()
    // Dismissed here so the dialog's window does not outlive the activity while a request is still
    // running.
    if (savingDialog.isShowing) {
      savingDialog.dismiss()
    }
  }
}
