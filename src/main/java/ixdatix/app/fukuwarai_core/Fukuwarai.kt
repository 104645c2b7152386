/*
 * Runs face detection through ML Kit's vision face detector and reports each outcome to a
 * caller-supplied listener. An instance builds one detector from its options at construction and
 * reuses it for every call. Only the Bitmap and FirebaseVisionImage overloads of execute start
 * detection. The Uri, byte array, byte buffer and media Image overloads only build and return a
 * FirebaseVisionImage, which the caller must pass to execute(image) to get results. Each detection
 * reports success, failure or cancellation, and also reports completion.
 */
package ixdatix.app.fukuwarai_core

import android.content.Context
import android.graphics.Bitmap
import android.media.Image
import android.net.Uri

import com.google.android.gms.tasks.OnCanceledListener
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.ml.vision.FirebaseVision
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import com.google.firebase.ml.vision.common.FirebaseVisionImageMetadata
import com.google.firebase.ml.vision.face.FirebaseVisionFace
import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetector
import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetectorOptions

import java.nio.ByteBuffer

/**
 * The options are fixed for the instance's lifetime, so changing a mode means building a new
 * Fukuwarai.
 */
class Fukuwarai(
        val options: FirebaseVisionFaceDetectorOptions,
        val listener: Listener
) {

    /**
     * The detector is created eagerly here, so constructing the class already contacts
     * FirebaseVision.
     */
    val detector: FirebaseVisionFaceDetector = FirebaseVision.getInstance().getVisionFaceDetector(options)

    /**
     * Builds the detector options from the individual modes.
     */
    constructor(
            performanceMode: Int = FirebaseVisionFaceDetectorOptions.FAST,
            landmarkMode: Int = FirebaseVisionFaceDetectorOptions.NO_LANDMARKS,
            classificationMode: Int = FirebaseVisionFaceDetectorOptions.ALL_CLASSIFICATIONS,
            contourMode: Int = FirebaseVisionFaceDetectorOptions.NO_CONTOURS,
            listener: Listener
    ) : this(
            FirebaseVisionFaceDetectorOptions.Builder()
                    .setPerformanceMode(performanceMode)
                    .setLandmarkMode(landmarkMode)
                    .setClassificationMode(classificationMode)
                    .setContourMode(contourMode)
                    .build(),
            listener
    )

    /**
     * Executes face recognition on the given [Bitmap].
     *
     * @param [bitmap] Bitmap
     */
    fun execute(bitmap: Bitmap) {
        val image = FirebaseVisionImage.fromBitmap(bitmap)
        // Results arrive through the listener, not as a return value.
        execute(image)
    }

    /**
     * Return a [FirebaseVisionImage] generated from the URI.
     */
    fun execute(context: Context, uri: Uri): FirebaseVisionImage {
        // No detection happens here; the returned image still has to be passed to execute(image).
        return FirebaseVisionImage.fromFilePath(context, uri)
    }

    fun execute(byteArray: ByteArray, metadata: FirebaseVisionImageMetadata): FirebaseVisionImage {
        // The metadata must match the bytes' width, height, format and rotation, or the decoded
        // image will be wrong.
        return FirebaseVisionImage.fromByteArray(byteArray, metadata)
    }

    fun execute(byteBuffer: ByteBuffer, metadata: FirebaseVisionImageMetadata): FirebaseVisionImage {
        // Like the byte array overload, this only wraps the data and leaves detection to the
        // caller.
        return FirebaseVisionImage.fromByteBuffer(byteBuffer, metadata)
    }

    fun execute(image: Image, rotation: Int): FirebaseVisionImage {
        // The rotation tells the detector how the frame is turned, which it needs to find upright
        // faces.
        return FirebaseVisionImage.fromMediaImage(image, rotation)
    }

    /**
     * Executes face recognition.
     *
     * @param [image] [FirebaseVisionImage] to execute face recognition.
     */
    fun execute(image: FirebaseVisionImage) {

        // Detection runs asynchronously. These listeners are registered without an executor, so
        // they run on the main thread.
        detector.detectInImage(image)

                /**
                 * Executed when face recognition is successful.
                 */
                .addOnSuccessListener(object : OnSuccessListener<List<FirebaseVisionFace>> {
                    override fun onSuccess(faces: List<FirebaseVisionFace>) {
                        listener.success(faces)
                    }
                })

                /**
                 * Executed when face recognition fails.
                 */
                .addOnFailureListener(object : OnFailureListener {
                    override fun onFailure(e: Exception) {
                        listener.failure(e)
                    }
                })

                /**
                 * Executed when face recognition is canceled.
                 */
                .addOnCanceledListener(object : OnCanceledListener {
                    override fun onCanceled() {
                        listener.cancel()
                    }
                })

                /**
                 * Executed when face recognition is completed.
                 */
                .addOnCompleteListener(object : OnCompleteListener<List<FirebaseVisionFace>> {
                    override fun onComplete(task: Task<List<FirebaseVisionFace>>) {
                        // This runs for success, failure and cancellation alike. Check
                        // task.isSuccessful to tell them apart.
                        listener.complete(task)
                    }
                })
    }

    /**
     * Implementations get one of success, failure or cancel for each detection, plus complete, so
     * cleanup belongs in complete.
     */
    interface Listener {
        fun success(faces: List<FirebaseVisionFace>)
        fun failure(exception: Exception)
        fun complete(task: Task<List<FirebaseVisionFace>>)
        fun cancel()
    }

}
