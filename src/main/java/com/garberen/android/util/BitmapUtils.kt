/*
 * Encodes a bitmap as PNG in memory and wraps the bytes in an OkHttp request body typed as generic
 * binary data.
 */
package com.garberen.android.util

import android.graphics.Bitmap
import okhttp3.MediaType
import okhttp3.RequestBody
import java.io.ByteArrayOutputStream

fun toRequestBody(bitmap: Bitmap): RequestBody {
    val stream = ByteArrayOutputStream()
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)

    return RequestBody.create(MediaType.parse("application/octet-stream"), stream.toByteArray()).also {
        stream.close()
    }
}
