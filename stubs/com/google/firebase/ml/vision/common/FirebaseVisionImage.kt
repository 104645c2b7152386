// Stand-in for Firebase ML Vision's images: brightness, size, and quarter turns clockwise to upright.
package com.google.firebase.ml.vision.common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.Image
import android.net.Uri
import java.nio.ByteBuffer

/**
 * This stub keeps only one brightness byte per pixel, whereas Firebase ML Vision's images keep the
 * colour bitmap or frame they were made from.
 */
class FirebaseVisionImage private constructor(val brightness: ByteArray, val width: Int, val height: Int, val rotation: Int) {

    companion object {
        fun fromBitmap(bitmap: Bitmap): FirebaseVisionImage {
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            val brightness = ByteArray(pixels.size) {
                (Color.red(pixels[it]) * 0.299 + Color.green(pixels[it]) * 0.587 + Color.blue(pixels[it]) * 0.114).toInt().toByte()
            }
            return FirebaseVisionImage(brightness, bitmap.width, bitmap.height, 0)
        }

        fun fromFilePath(context: Context, uri: Uri) =
                context.contentResolver.openInputStream(uri).use { fromBitmap(BitmapFactory.decodeStream(it)) }

        /** An NV21 or YV12 frame begins with its brightness. */
        fun fromByteArray(bytes: ByteArray, metadata: FirebaseVisionImageMetadata) =
                FirebaseVisionImage(bytes, metadata.width, metadata.height, metadata.rotation)

        fun fromByteBuffer(buffer: ByteBuffer, metadata: FirebaseVisionImageMetadata) =
                fromByteArray(ByteArray(buffer.remaining()).also { buffer.duplicate().get(it) }, metadata)

        fun fromMediaImage(image: Image, rotation: Int): FirebaseVisionImage {
            val plane = image.planes[0]
            val buffer = plane.buffer.duplicate()
            val brightness = ByteArray(image.width * image.height)
            for (row in 0 until image.height)
                buffer.position(row * plane.rowStride).get(brightness, row * image.width, image.width)
            return FirebaseVisionImage(brightness, image.width, image.height, rotation)
        }
    }
}

class FirebaseVisionImageMetadata(val width: Int, val height: Int, val format: Int, val rotation: Int) {

    companion object {
        const val ROTATION_0 = 0
        const val ROTATION_90 = 1
        const val ROTATION_180 = 2
        const val ROTATION_270 = 3
    }
}
