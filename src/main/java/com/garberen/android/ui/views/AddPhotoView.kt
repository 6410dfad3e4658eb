package com.garberen.android.ui.views

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.provider.MediaStore
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.support.v7.app.AlertDialog
import android.util.AttributeSet
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.garberen.android.Application
import com.garberen.android.util.ImageLoader
import com.garberen.android.util.decodeSampledBitmap
import com.garberen.android.util.fixImageOrientation
import com.niido.niidomd.R
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * A tappable field that shows a label and a photo preview, with a spinner while the preview loads.
 * A tap offers to take a photo or pick one (after asking for the camera and storage permissions
 * under request code 1001); the host activity hands its results back through
 * handleActivityResult, and the chosen photo is then available as base64 JPEG.
 */
class AddPhotoView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    init {
        // setForeground on a plain View exists only from API 23, so older versions get no ripple.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val attrArray = context.obtainStyledAttributes(
                    intArrayOf(android.R.attr.selectableItemBackgroundBorderless)
            )
            val ripple = attrArray.getDrawable(0)
            // Recycled straight after reading because TypedArrays are pooled and must not be held.
            attrArray.recycle()
            setForeground(ripple)
        }
        setBackground(ContextCompat.getDrawable(context, R.drawable.inset_field_background))

        // Inflate and bind the XML layout for this View.
        val inflater = context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.view_add_photo, this)

        // Read the label text from the XML attributes.
        if (attrs != null) {
            // Index 0 below assumes the label is the first attribute in this styleable.
            val attrArray = context.obtainStyledAttributes(attrs, R.styleable.AddPhotoView2)
            val label = attrArray.getString(0)
            attrArray.recycle()

            findViewById<TextView>(R.id.addPhotoViewLabel).text = label
        }
        setOnClickListener(null)
    }

    private var photoFile: File? = null
    private var base64EncodedImage: String? = null

    private val activity: Activity
        get() = context as Activity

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
                .setItems(arrayOf(context.getString(R.string.add_photo_take_photo), context.getString(R.string.add_photo_pick_photo))) { _, which ->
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
        val intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        activity.startActivityForResult(intent, REQUEST_PICK_PHOTO)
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

    fun showPreviewLoading() {
        findViewById<ProgressBar>(R.id.addPhotoViewPreviewLoading).visibility = View.VISIBLE
    }

    /**
     * Hides the spinner before loading so it never overlaps the finished preview.
     */
    fun setImagePreview(bitmap: Bitmap) {
        findViewById<ProgressBar>(R.id.addPhotoViewPreviewLoading).visibility = View.GONE
        ImageLoader.with(this).load(bitmap).into(
                findViewById<ImageView>(R.id.addPhotoViewPreviewImage)
        )
    }

    companion object {
        private const val REQUEST_TAKE_PHOTO = 1001
        private const val REQUEST_PICK_PHOTO = 1002
        private const val MAX_SIZE = 1024
    }
}
