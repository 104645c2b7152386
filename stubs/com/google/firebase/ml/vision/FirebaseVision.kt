// Stand-in for Firebase ML Vision, which no registry here serves: it hands face detection on to OpenCV.
package com.google.firebase.ml.vision

import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetector
import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetectorOptions
import nu.pattern.OpenCV

object FirebaseVision {

    init {
        OpenCV.loadLocally()
    }

    fun getInstance() = this

    fun getVisionFaceDetector(options: FirebaseVisionFaceDetectorOptions) = FirebaseVisionFaceDetector()
}
