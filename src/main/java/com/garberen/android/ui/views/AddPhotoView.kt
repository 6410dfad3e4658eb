package com.garberen.android.ui.views

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.support.v7.app.AlertDialog
import android.util.AttributeSet
import android.util.Base64
import com.garberen.android.Application
import com.garberen.android.util.decodeSampledBitmap
import com.garberen.android.util.fixImageOrientation
import com.niido.niidomd.R
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * The add-photo field with its behaviour: a tap offers to take a photo or pick one (after asking
 * for the camera and storage permissions under request code 1001); the host activity hands its
 * results back through handleActivityResult, and the chosen photo is then previewed and available
 * as base64 JPEG.
 */
class AddPhotoView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : AddPhotoView2(context, attrs, defStyleAttr) {

    private var photoFile: File? = null
    private var base64EncodedImage: String? = null

    private val activity: Activity
        get() = context as Activity

    init {
        setOnClickListener(null)
    }

    /**
     * The given listener runs first, then the photo choice opens.
     */
    override fun setOnClickListener(listener: OnClickListener?) {
        super.setOnClickListener {
            listener?.onClick(it)
            val permissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
            if (Application.getInstance().ensurePermissions(activity, permissions, R.string.photo_needs_permission, REQUEST_TAKE_PHOTO)) {
                openPhotoPicker()
            }
        }
    }

    fun onPermissionsGranted() {
        openPhotoPicker()
    }

    fun openPhotoPicker() {
        AlertDialog.Builder(context)
                .setItems(arrayOf(context.getString(R.string.take_photo), context.getString(R.string.pick_photo))) { _, which ->
                    if (which == 0) takePhoto() else pickPhoto()
                }
                .show()
    }

    fun takePhoto() {
        val file = File(File(context.cacheDir, "photos").apply { mkdirs() }, "photo_${System.currentTimeMillis()}.jpg")
        photoFile = file
        val uri = FileProvider.getUriForFile(context, "com.niido.niidomd.fileprovider", file)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        activity.startActivityForResult(intent, REQUEST_TAKE_PHOTO)
    }

    fun pickPhoto() {
        activity.startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PICK_PHOTO)
    }

    /**
     * Returns true when the result brought a photo, which is then previewed and encoded.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (resultCode != Activity.RESULT_OK) return false
        val bitmap = when (requestCode) {
            REQUEST_TAKE_PHOTO -> photoFile?.let {
                fixImageOrientation(it)
                decodeSampledBitmap(it, MAX_SIZE, MAX_SIZE)
            }
            REQUEST_PICK_PHOTO -> data?.data?.let { uri ->
                context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            }
            else -> null
        } ?: return false
        val bytes = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bytes)
        base64EncodedImage = Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)
        setImagePreview(bitmap)
        return true
    }

    fun getBase64EncodedImage(): String? = base64EncodedImage

    /**
     * Deletes the camera's file; called when the host activity is destroyed.
     */
    fun release() {
        photoFile?.delete()
        photoFile = null
    }

    companion object {
        private const val REQUEST_TAKE_PHOTO = 1001
        private const val REQUEST_PICK_PHOTO = 1002
        private const val MAX_SIZE = 1024
    }
}
