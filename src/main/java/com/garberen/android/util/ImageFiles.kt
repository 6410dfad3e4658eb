/*
 * Decodes image files into memory at reduced size and rewrites rotated photos upright from their
 * EXIF orientation. decodeSampledBitmap reads the file twice. The first pass reads only the
 * dimensions, which calculateInSampleSize turns into a power-of-two downscale factor. The second
 * pass decodes the pixels at that factor.
 */
package com.garberen.android.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.support.media.ExifInterface
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import timber.log.Timber

fun decodeSampledBitmap(file: File, reqWidth: Int, reqHeight: Int): Bitmap {

    return BitmapFactory.Options().run {
        inJustDecodeBounds = true
        BitmapFactory.decodeFile(file.absolutePath, this)

        // Relies on the outWidth and outHeight filled in by the bounds-only pass above.
        inSampleSize = calculateInSampleSize(this, reqWidth, reqHeight)

        inJustDecodeBounds = false
        BitmapFactory.decodeFile(file.absolutePath, this)
    }
}

fun calculateInSampleSize(
        options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
    // Raw height and width of image
    val height: Int = options.outHeight
    val width: Int = options.outWidth
    var inSampleSize = 1

    // Example: a 3000x4000 image with a 1000x1000 request gives halves 1500 and 2000. Factor 1
    // passes and doubles to 2, then 2000/2 = 1000 is not above 1000, so 2 is returned.
    if (height > reqHeight || width > reqWidth) {

        val halfHeight: Int = height / 2
        val halfWidth: Int = width / 2

        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
        // height and width larger than the requested height and width.
        while ((halfHeight / inSampleSize) > reqHeight
                && (halfWidth / inSampleSize) >= reqWidth) {
            inSampleSize *= 2
        }
    }

    return inSampleSize
}

@Throws(IOException::class)
fun fixImageOrientation(imageFile: File): Boolean {
    val bitmap = BitmapFactory.decodeFile(imageFile.absolutePath)
    var rotate = 0
    // A missing or unreadable EXIF block is logged and leaves rotate at 0, so the file is not
    // rewritten.
    try {
        val exif = ExifInterface(imageFile.path)
        val orientation = exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_270 -> rotate = 270
            ExifInterface.ORIENTATION_ROTATE_180 -> rotate = 180
            ExifInterface.ORIENTATION_ROTATE_90 -> rotate = 90
        }
    } catch (e: IOException) {
        Timber.e(e)
    }

    if (rotate != 0) {
        val w = bitmap.width
        val h = bitmap.height
        val mtx = Matrix()
        mtx.postRotate(rotate.toFloat())
        // The rotated copy overwrites the original file as JPEG at quality 100.
        val bmp = Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true)
        val fos = FileOutputStream(imageFile)
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos)
        fos.close()
        return true
    }
    return true
}
