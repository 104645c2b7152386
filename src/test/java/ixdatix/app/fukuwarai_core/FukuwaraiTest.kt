/*
 * Runs Fukuwarai against the OpenCV-backed stub detector under Robolectric, with the test itself
 * as the listener that records each callback into events. The detect helper clears events and
 * starts one execute call. It then idles the main looper until complete has appended its Boolean
 * or 30 seconds pass, and each test checks the recorded sequence.
 */
package ixdatix.app.fukuwarai_core

import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import com.google.android.gms.tasks.Task
import com.google.firebase.ml.vision.common.FirebaseVisionImageMetadata
import com.google.firebase.ml.vision.face.FirebaseVisionFace
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class FukuwaraiTest : Fukuwarai.Listener {

    // Faces found or "failure", then whether the task succeeded.
    private val events = mutableListOf<Any>()
    private val fukuwarai = Fukuwarai(listener = this)
    private val bitmap = BitmapFactory.decodeStream(javaClass.getResourceAsStream("/face.jpg"))

    override fun success(faces: List<FirebaseVisionFace>) { events += faces.size }
    override fun failure(exception: Exception) { events += "failure" }
    override fun complete(task: Task<List<FirebaseVisionFace>>) { events += task.isSuccessful }
    override fun cancel() { events += "cancel" }

    private fun detect(width: Int, bytes: ByteArray, rotation: Int) = detect {
        // The inner execute's result is handed straight to the outer execute.
        fukuwarai.execute(fukuwarai.execute(bytes, FirebaseVisionImageMetadata(width, 80, ImageFormat.NV21, rotation)))
    }

    private fun detect(execute: () -> Unit): List<Any> {
        events.clear()
        execute()
        val end = System.currentTimeMillis() + 30000
        // Because complete adds the last event, a trailing Boolean ends the wait; on timeout the
        // partial list fails the assertion.
        while (events.lastOrNull() !is Boolean && System.currentTimeMillis() < end) ShadowLooper.idleMainLooper()
        return events
    }

    @Test
    fun bitmap() {
        assertEquals(listOf(1, true), detect { fukuwarai.execute(bitmap) })
    }

    @Test
    fun byteArrayIsTurnedUpright() {
        // The face's green, turned a quarter counter-clockwise.
        val turned = ByteArray(6400) { (bitmap.getPixel(79 - it / 80, it % 80) shr 8).toByte() }
        // Each byte is the green of the 80×80 picture at x = 79 − row, y = column. ROTATION_90
        // makes the stub turn it a quarter clockwise, upright again, so one face is found;
        // ROTATION_0 leaves it sideways and finds none.
        assertEquals(listOf(1, true), detect(80, turned, FirebaseVisionImageMetadata.ROTATION_90))
        assertEquals(listOf(0, true), detect(80, turned, FirebaseVisionImageMetadata.ROTATION_0))
    }

    @Test
    fun frameThatOpenCvRejectsFails() {
        // A negative width makes the detector's Mat reject the frame, so failure comes before a
        // false complete.
        assertEquals(listOf("failure", false), detect(-80, ByteArray(80), 0))
    }
}
