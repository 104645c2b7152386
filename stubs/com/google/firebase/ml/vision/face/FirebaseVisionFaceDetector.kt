// Stand-in for Firebase ML Vision's face detector: OpenCV's Haar cascade finds face boxes only, so
// the modes are taken and none is kept.
package com.google.firebase.ml.vision.face

import android.graphics.Rect
import com.google.android.gms.tasks.Tasks
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import java.util.concurrent.Executors
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfRect
import org.opencv.objdetect.CascadeClassifier

/**
 * Firebase ML Vision's face also gives landmarks, contours, head angles and smiling and eye-open
 * probabilities; this stub's face has none of them.
 */
class FirebaseVisionFace(val boundingBox: Rect)

class FirebaseVisionFaceDetector {

    private val classifier = CascadeClassifier("/usr/share/opencv4/haarcascades/haarcascade_frontalface_default.xml")

    private val executor = Executors.newSingleThreadExecutor { Thread(it).apply { isDaemon = true } }

    fun detectInImage(image: FirebaseVisionImage) = Tasks.call(executor) {
        val picture = Mat(image.height, image.width, CvType.CV_8UC1)
        picture.put(0, 0, image.brightness)
        // Core.rotate's codes 0, 1, 2 turn 90°, 180°, 270° clockwise.
        if (image.rotation != 0) Core.rotate(picture, picture, image.rotation - 1)
        val faces = MatOfRect()
        classifier.detectMultiScale(picture, faces)
        faces.toArray().map { FirebaseVisionFace(Rect(it.x, it.y, it.x + it.width, it.y + it.height)) }
    }
}

class FirebaseVisionFaceDetectorOptions {

    class Builder {
        fun setPerformanceMode(mode: Int) = this
        fun setLandmarkMode(mode: Int) = this
        fun setClassificationMode(mode: Int) = this
        fun setContourMode(mode: Int) = this
        fun build() = FirebaseVisionFaceDetectorOptions()
    }

    companion object {
        const val FAST = 1
        const val NO_LANDMARKS = 1
        const val ALL_CLASSIFICATIONS = 2
        const val NO_CONTOURS = 1
    }
}
