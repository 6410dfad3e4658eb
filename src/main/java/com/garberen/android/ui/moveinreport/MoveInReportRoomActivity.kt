/*
 * Drives one room of a move-in report: it finds the room in the report stored on the Application,
 * shows its items through a RoomItemsAdapter wrapped in a RoomFooterAdapter, and sends the user's
 * issue text and flags to MoveInReportApi when the room is completed, duplicated, skipped or
 * saved. Photos go from a camera intent into a private file, appear in the adapter at once, and
 * are then shrunk and uploaded on a background task. Deletions go to the server first and change
 * the adapter only on success. Every successful save stores the returned report, and moving to the
 * previous or next room reads that stored report, so navigation waits for the save to finish. The
 * firstRunThrough extra chooses between stepping through rooms in order and editing a single room
 * before returning.
 */
package com.garberen.android.ui.moveinreport

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Bundle
import android.os.Looper
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.garberen.android.Application
import com.garberen.android.api.moveinreport.MoveInReportApi
import com.garberen.android.model.MoveInReport
import com.garberen.android.model.MoveInReportRoom
import com.garberen.android.ui.moveinreport.summary.MoveInReportSummaryActivity
import com.garberen.android.util.ResponseCallback
import com.h6ah4i.android.widget.advrecyclerview.decoration.SimpleListDividerDecorator
import com.niido.niidomd.R
import okhttp3.MediaType
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID

class MoveInReportRoomActivity : AppCompatActivity() {

    /**
     * Read once, on first access. Starting the activity with no extras throws here, and a missing
     * key reads as false.
     */
    private val firstRunThrough : Boolean by lazy {
        intent.extras!!.getBoolean(EXTRA_FIRST_RUN_THROUGH)
    }

    /**
     * Resolved from the stored report when first used. It throws if the id extra is missing or no
     * room has that id, so the screen fails in onCreate before any view is filled.
     */
    private val moveInReportRoom: MoveInReportRoom by lazy {
        val roomId: String = intent.extras!!.getString(EXTRA_ROOM_ID)
            ?: throw IllegalStateException("Cannot start MoveInReportRoomActivity without roomId")
        getMoveInReport().moveInReportRooms.find { it.id == roomId }
            ?: throw IllegalStateException("Cannot start MoveInReportRoomActivity, could not find room with id: $roomId")
    }

    /**
     * Copies each item's id, name, issue text, flag and attachments (as id and url) into adapter
     * state once. Later edits live only in the adapter until buildSaveRequest reads them back.
     */
    private val roomItemsAdapter: RoomItemsAdapter by lazy {
        val roomItems = moveInReportRoom.moveInReportItems.map { item ->
            RoomItemsAdapter.RoomItemState(
                id = item.id,
                name = item.name,
                itemAttachments = item.attachments.map { attachment ->
                    AttachmentGridAdapter.Attachment(attachment.id, attachment.url)
                },
                issueText = item.issueText,
                hasIssue = item.hasIssue
            )
        }

        // A photo tap starts the camera flow for that item. A delete tap opens a confirmation
        // dialog, and only its positive button calls deletePhoto.
        RoomItemsAdapter(roomItems, { roomItemId -> startPhotoCapture(roomItemId) },
            { roomItemId, attachmentId ->
                AlertDialog.Builder(this)
                    .setTitle(R.string.move_in_report_dialog_delete_title)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(R.string.move_in_report_dialog_delete) { _, _ ->
                        deletePhoto(roomItemId, attachmentId)
                    }.show()
            }
        )
    }
    private val moveInReportApi = MoveInReportApi.getApi()
    /**
     * Item id of the capture in progress. It is set before the permission check, so a later grant
     * can resume the capture, and it is read again in onActivityResult.
     */
    private var photoRoomItemId: String? = null
    /**
     * Random id of the pending photo. Together with photoRoomItemId it rebuilds the same file path
     * after the camera returns.
     */
    private var photoId: String? = null
    /**
     * Every file captured on this screen, kept so that onDestroy can delete the local copies.
     */
    private val photoFiles: MutableList<File> = mutableListOf()

    /**
     * One dialog shared by all save paths. The save callback dismisses it and the error handler
     * hides it.
     */
    private val savingDialog: MaterialDialog by lazy {
        MaterialDialog.Builder(this)
            .content(R.string.dialog_content_saving)
            .progress(true, 0)
            .widgetColorRes(R.color.colorHeader)
            .cancelable(false)
            .build()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_move_in_report_room)
        // A capture in progress survives recreation, so its photo is still added when the camera
        // returns.
        photoRoomItemId = savedInstanceState?.getString(STATE_PHOTO_ROOM_ID)
        photoId = savedInstanceState?.getString(STATE_PHOTO_ID)

        // The footer adapter gets the items adapter, the room's texts, the dupable flag and the
        // four actions it calls back into.
        val roomFooterAdapter = RoomFooterAdapter(roomItemsAdapter,
                firstRunThrough,
                moveInReportRoom.nickname,
                moveInReportRoom.pluralName,
                moveInReportRoom.dupable,
                moveInReportRoom.skippable,
                ::completeRoom,
                ::duplicateRoom,
                ::skipRoom,
                ::skipOrCompleteRoom
                )

        // The same recycler is looked up three times to set its adapter, its layout manager and
        // its divider decoration.
        findViewById<RecyclerView>(R.id.roomItemsRecycler).apply {
            adapter = roomFooterAdapter
        }
        findViewById<RecyclerView>(R.id.roomItemsRecycler).apply {
            layoutManager = LinearLayoutManager(this@MoveInReportRoomActivity)
        }
        findViewById<RecyclerView>(R.id.roomItemsRecycler).apply {
            addItemDecoration(SimpleListDividerDecorator(ContextCompat.getDrawable(this@MoveInReportRoomActivity, R.drawable.list_divider), true))
        }

        findViewById<Toolbar>(R.id.toolbar).title = moveInReportRoom.nickname
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            onBackPressed()
        }

        // Only the first run through gets the save-and-quit menu. It saves the room and then
        // closes without opening another room.
        if(firstRunThrough) {
            findViewById<Toolbar>(R.id.toolbar).inflateMenu(R.menu.activity_move_in_report_room)
            findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener { item: MenuItem? ->
                when (item?.itemId) {
                    R.id.action_save_and_quit -> { saveRoomThen(::finish); return@setOnMenuItemClickListener true }
                    else -> return@setOnMenuItemClickListener super.onOptionsItemSelected(item)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        Application.trackScreen("Move In Report")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(STATE_PHOTO_ROOM_ID, photoRoomItemId)
        outState.putString(STATE_PHOTO_ID, photoId)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismissing here keeps a still-showing saving dialog from outliving the window.
        savingDialog.dismiss()

        // Remove the local photo files taken in this screen, on the upload tasks' serial executor
        // so that the tasks queued before have finished with them
        AsyncTask.SERIAL_EXECUTOR.execute {
            photoFiles.forEach {
                it.delete()
            }
        }
    }

    /**
     * On the first run, back saves and then opens the previous room. From index 2 it starts index
     * 1. From index 0, getOrNull(-1) is null, so it only finishes. Otherwise back goes through
     * skipOrCompleteRoom, which may finish without any request.
     */
    override fun onBackPressed() {
        if(firstRunThrough) {
            saveRoomThen({
                val previousRoom: MoveInReportRoom? = getMoveInReport().moveInReportRooms.getOrNull(findRoomIndex() - 1)
                if (previousRoom != null) {
                    val roomIntent = createIntent(this@MoveInReportRoomActivity, previousRoom.id, firstRunThrough)
                    startActivity(roomIntent)
                }
                finish()
            })
        } else {
            skipOrCompleteRoom()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_CAPTURE_IMAGE -> {
                // Acts only when the capture succeeded and both ids are still set. The file is
                // added to the adapter right away, so the photo shows before it is uploaded. The
                // task rebuilds the same path from the two ids, passed in that order.
                if (resultCode == Activity.RESULT_OK && photoRoomItemId != null && photoId != null) {
                    val photoRoomItemId = this.photoRoomItemId!!
                    val photoId = this.photoId!!
                    val photoFile = buildPhotoFile(this, photoRoomItemId, photoId)
                    photoFiles.add(photoFile)
                    roomItemsAdapter.addAttachment(photoRoomItemId, photoId, photoFile)
                    PhotoUploadTask(this@MoveInReportRoomActivity, moveInReportApi).execute(photoRoomItemId, photoId)
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onRequestPermissionsResult(
            requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            REQUEST_CAPTURE_CAMERA_PERMISSION -> {
                // An empty result array means the dialog ended without an answer, so a separate
                // not-granted toast is shown.
                if (grantResults.isNotEmpty()) {
                    when (grantResults[0]) {
                        PackageManager.PERMISSION_GRANTED -> {
                            // On a grant, the capture is retried for the item stored before the
                            // request.
                            photoRoomItemId?.let { startPhotoCapture(it) }
                        }
                        PackageManager.PERMISSION_DENIED ->
                            Toast.makeText(this, R.string.move_in_report_room_permission_denied_camera, Toast.LENGTH_SHORT).show()
                        else -> {
                            // Ignore this in that the user hasn't provided either a denial or approval
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.move_in_report_room_permission_not_granted_camera, Toast.LENGTH_SHORT).show()
                }
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * The item id is stored first so the permission callback can resume. A new photoId is made
     * only when the camera permission is already held.
     */
    private fun startPhotoCapture(roomItemId: String) {
        photoRoomItemId = roomItemId
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            photoId = UUID.randomUUID().toString()
            // The FileProvider URI for the private file, together with the grant flags below, lets
            // the camera app write the full image there.
            val photoUri = FileProvider.getUriForFile(
                this@MoveInReportRoomActivity, "com.niido.niidomd.fileprovider",
                buildPhotoFile(this@MoveInReportRoomActivity, roomItemId, photoId!!))

            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // If no app handles image capture, nothing happens and no request is started.
            if (intent.resolveActivity(this.packageManager) != null) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                startActivityForResult(intent, REQUEST_CAPTURE_IMAGE)
            }
        } else {
            val permissions: Array<String> = arrayOf(Manifest.permission.CAMERA)
            ActivityCompat.requestPermissions(this, permissions, REQUEST_CAPTURE_CAMERA_PERMISSION)
        }
    }

    /**
     * The server is called first. The adapter loses the attachment only on a successful response,
     * through makeSaveCallback, which also stores the returned report. A transport failure only
     * shows a toast.
     */
    private fun deletePhoto(roomItemId: String, attachmentId: String) {
        val call = moveInReportApi.removeAttachment(roomItemId, attachmentId)
        val photoCallback = makeSaveCallback {
            roomItemsAdapter.removeAttachment(roomItemId, attachmentId)
            Toast.makeText(this, R.string.move_in_report_photo_delete_success, Toast.LENGTH_SHORT).show()
        }
        call.enqueue(PhotoDeleteCallback(photoCallback, this))
    }

    /**
     * Built from the adapter's current state, so it carries the user's edits. Attachments are not
     * part of it because photos are uploaded on their own.
     */
    private fun buildSaveRequest() = MoveInReportApi.CompletedMoveInReportRoom(
            roomItemsAdapter.roomItemStates.map { item ->
                MoveInReportApi.CompletedMoveInReportRoomItem(item.id, item.issueText, item.hasIssue)
    })

    /**
     * Completing and duplicating differ only in the endpoint called. Both advance to the next room
     * once the response succeeds.
     */
    private fun completeRoom() {
        savingDialog.show()
        val call = moveInReportApi.completeRoom(moveInReportRoom.id, buildSaveRequest())
        val saveCallback = makeSaveCallback(::openNextRoom)
        val errorHandler = makeErrorHandler()
        call.enqueue(ResponseCallback(saveCallback, errorHandler))
    }

    private fun duplicateRoom() {
        savingDialog.show()
        val call = moveInReportApi.duplicateRoom(moveInReportRoom.id, buildSaveRequest())
        val saveCallback = makeSaveCallback(::openNextRoom)
        val errorHandler = makeErrorHandler()
        call.enqueue(ResponseCallback(saveCallback, errorHandler))
    }

    /**
     * No body is sent. On success the first run moves to the next room, and otherwise the screen
     * just closes.
     */
    private fun skipRoom() {
        savingDialog.show()
        val call = moveInReportApi.skipRoom(moveInReportRoom.id)
        val next = { if(firstRunThrough) openNextRoom() else finish() }
        val saveCallback = makeSaveCallback(next)
        val errorHandler = makeErrorHandler()
        call.enqueue(ResponseCallback(saveCallback, errorHandler))
    }

    /**
     * next runs only after a successful response, so any room it opens reads the newly stored
     * report.
     */
    private fun saveRoomThen(next: () -> Unit) {
        savingDialog.show()
        val call = moveInReportApi.saveRoom(moveInReportRoom.id, buildSaveRequest())
        val saveCallback = makeSaveCallback(next)
        val errorHandler = makeErrorHandler()
        call.enqueue(ResponseCallback(saveCallback, errorHandler))
    }

    private fun skipOrCompleteRoom() {
        // hasIssue alone does not count here. Only non-empty issue text or at least one attachment
        // marks the room as having data.
        val gotAnyIssues = roomItemsAdapter.roomItemStates.any { !it.issueText.isNullOrEmpty() || it.itemAttachments.isNotEmpty() }
        // Example: a skipped room whose items have no text and no photos closes with no request. A
        // non-skipped room, or a skipped one with any text or photo, is completed again with the
        // current data.
        val skipDoesntNeedSaving = moveInReportRoom.skipped && !gotAnyIssues

        if (skipDoesntNeedSaving) {
            finish() // Skipped room with no data, no need to resend BE. Doesn't even need a save dialog.
        } else {
            savingDialog.show()
            // Either "complete" it in the traditional sense, or resave data to the BE for the completed room.
            val call = moveInReportApi.completeRoom(moveInReportRoom.id, buildSaveRequest())
            val saveCallback = makeSaveCallback { finish() }
            val errorHandler = makeErrorHandler()
            call.enqueue(ResponseCallback(saveCallback, errorHandler))
        }
    }

    /**
     * Returns a closure for ResponseCallback. On a null or unsuccessful response it shows a toast
     * and never calls onSuccess, so the user stays on the screen. On success the report from the
     * body is stored before onSuccess runs, so the next screen sees fresh data.
     */
    private fun makeSaveCallback(onSuccess: () -> Unit):
            (Response<MoveInReportApi.MoveInReportResponse>?) -> Unit = { response ->
        savingDialog.dismiss()
        if (response != null && response.isSuccessful) {
            Application.getInstance().saveProfile(response.body()?.moveInReport)
            onSuccess()
        } else {
            Toast.makeText(this, R.string.move_in_report_error_communicating_with_server,
                    Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Used for transport failures. It hides the dialog and shows a toast, with no retry.
     */
    private fun makeErrorHandler(): (Throwable) -> Unit = {
        savingDialog.hide()
        Toast.makeText(this, R.string.move_in_report_error_communicating_with_server,
                Toast.LENGTH_LONG).show()
    }

    /**
     * From index 3 of 5 rooms it opens index 4. From the last index it opens the summary. Both
     * branches finish this activity, so only one room screen stays on the stack.
     */
    private fun openNextRoom() {
        val nextRoom = getMoveInReport().moveInReportRooms.getOrNull(findRoomIndex() + 1)

        if (nextRoom != null) {
            startActivity(createIntent(this, nextRoom.id, firstRunThrough))
        } else {
            startActivity(MoveInReportSummaryActivity.createIntent(this))
        }

        finish()
    }

    /**
     * Matches by id against the stored report and returns -1 when the room is gone. With -1,
     * openNextRoom opens index 0.
     */
    private fun findRoomIndex(): Int {
        getMoveInReport().moveInReportRooms.forEachIndexed { index, room ->
            if (room.id == moveInReportRoom.id) {
                return index
            }
        }

        return -1
    }

    /**
     * Every lookup reads the Application's stored report, which makeSaveCallback replaces after
     * each successful save.
     */
    private fun getMoveInReport(): MoveInReport {
        return Application.getInstance().savedProfile ?: throw IllegalStateException("No MoveInReport found")
    }

    /**
     * Adapts a Retrofit Callback to the save closure. A transport failure shows the delete-failure
     * toast only, since deletion never shows the saving dialog.
     */
    private class PhotoDeleteCallback(private val callback: (Response<MoveInReportApi.MoveInReportResponse>?) -> Unit,
        private val activity: MoveInReportRoomActivity) : Callback<MoveInReportApi.MoveInReportResponse> {

        override fun onResponse(call: Call<MoveInReportApi.MoveInReportResponse>?, response: Response<MoveInReportApi.MoveInReportResponse>) {
            callback(response)
        }

        override fun onFailure(call: Call<MoveInReportApi.MoveInReportResponse>?, t: Throwable) {
            Toast.makeText(activity, R.string.move_in_report_photo_delete_failure, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Expects two params in order: the item id, then the photo id. Both are cast to non-null
     * String.
     */
    class PhotoUploadTask(context: Context, private val moveInReportApi: MoveInReportApi)
        : AsyncTask<String, Void, Unit>() {

        @SuppressLint("StaticFieldLeak") // Application context can live for the duration of the application, no need to worry about it leaking.
        val appContext: Context = context.applicationContext

        override fun doInBackground(vararg params: String?) {
            val roomItemId = params[0] as String
            val photoId = params[1] as String

            val photoFile = buildPhotoFile(this.appContext, roomItemId, photoId)

            // inSampleSize 2 decodes at half width and height. A 4000×3000 capture becomes
            // 2000×1500, a quarter of the pixels, and is then re-encoded as JPEG at quality 75,
            // overwriting the same file before the upload.
            val options = BitmapFactory.Options()
            options.inSampleSize = 2
            val image = FileInputStream(photoFile).use { BitmapFactory.decodeStream(it, null, options) }
            FileOutputStream(photoFile).use { image.compress(Bitmap.CompressFormat.JPEG, 75, it) }
            image.recycle()

            // The file is sent as raw bytes. execute() runs synchronously because this is already
            // off the main thread. An IOException leaves response null, which gives the failure
            // toast.
            val photoRequestBody = RequestBody.create(MediaType.parse("application/octet-stream"), photoFile)

            var response: Response<MoveInReportApi.MoveInReportResponse>? = null
            try {
                response = moveInReportApi.addAttachment(roomItemId, photoId, photoRequestBody).execute()
            } catch (e: IOException) {
            }

            val finalResponse = response
            // Toasts must be shown on the main thread, so the result is posted to the main looper
            // and uses the application context.
            android.os.Handler(Looper.getMainLooper()).post {
                if (finalResponse != null && finalResponse.isSuccessful) {
                    Toast.makeText(appContext, R.string.move_in_report_room_photo_upload_success,
                            Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(appContext, R.string.move_in_report_room_photo_upload_failure,
                            Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    companion object {

        private const val EXTRA_ROOM_ID = "com.garberen.android.extras.room_id"
        private const val EXTRA_FIRST_RUN_THROUGH = "com.garberen.android.extras.first_run_through"
        /**
         * Distinct request codes let onActivityResult and onRequestPermissionsResult tell their
         * own results apart from others.
         */
        private const val REQUEST_CAPTURE_IMAGE = 100
        private const val REQUEST_CAPTURE_CAMERA_PERMISSION = 1000
        private const val STATE_PHOTO_ROOM_ID = "photo_room_id"
        private const val STATE_PHOTO_ID = "photo_id"

        /**
         * Always starts at the first room with firstRunThrough set to true. It throws when there
         * is no stored report or the report has no rooms.
         */
        fun createIntent(context: Context): Intent {
            val firstRoom = Application.getInstance().savedProfile?.moveInReportRooms?.firstOrNull()
            if (firstRoom == null) {
                throw IllegalStateException("Cannot start MoveInReportRoomActivity")
            } else {
                return createIntent(context, firstRoom.id, true)
            }
        }

        private fun buildPhotoFile(context: Context, roomItemId: String, photoId: String): File {
            // The same item id and photo id always give the same path, which is how the activity,
            // the upload task and the cleanup all find one file.
            val photoFileName = "PHOTO_" + roomItemId + "_" + photoId + ".jpg"
            val photoFile = File(File(context.filesDir, "move_in_report"), photoFileName)
            // The folder is created ahead of time so the camera app and the upload task can write
            // into it.
            photoFile.getParentFile().mkdirs()
            return photoFile
        }

        /**
         * Both extras are required by the lazy properties of the started activity.
         */
        fun createIntent(context: Context, roomId: String, firstRunThrough: Boolean): Intent {
            val intent = Intent(context, MoveInReportRoomActivity::class.java)
            intent.putExtra(EXTRA_ROOM_ID, roomId)
            intent.putExtra(EXTRA_FIRST_RUN_THROUGH, firstRunThrough)
            return intent
        }
    }
}
