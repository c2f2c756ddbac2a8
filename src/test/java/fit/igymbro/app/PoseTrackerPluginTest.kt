package fit.igymbro.app

import android.Manifest
import android.graphics.Color
import android.os.Looper
import androidx.camera.view.PreviewView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PoseTrackerPluginTest : BridgeTest() {
    private fun startTracking(): PreviewView {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        resolved(call("PoseTracker", "start"))
        val parent = webView.parent as android.view.ViewGroup
        return parent.getChildAt(parent.indexOfChild(webView) - 1) as PreviewView
    }

    /** Lets CameraX work until an event comes for the listener; camera setup ends in an error here. */
    private fun awaitEvent(listener: String) {
        val deadline = System.currentTimeMillis() + 20_000
        while (lastMessage(listener) == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            Thread.sleep(20)
            idle()
        }
    }

    @Test
    fun permissionDenialsReject() {
        val start = call("PoseTracker", "start")
        answerPermissionPrompt(Manifest.permission.CAMERA, grant = false)
        assertEquals("Camera permission denied", rejection(start))

        val record = call("PoseTracker", "startRecording")
        answerPermissionPrompt(Manifest.permission.RECORD_AUDIO, grant = false)
        assertEquals("Microphone permission denied — video recording needs audio access", rejection(record))
    }

    @Test
    fun startShowsPreviewUnderWebViewAndReportsCameraError() {
        val errors = call("PoseTracker", "addListener", """{"eventName":"poseError"}""")
        startTracking()
        assertEquals(Color.TRANSPARENT, shadowOf(webView).backgroundColor)
        awaitEvent(errors)
        assertTrue(resolved(errors).getString("message").startsWith("Camera setup failed"))
    }

    @Test
    fun startRecordingNeedsTrackingAndReportsOutcome() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertEquals(
            "Start pose tracking first — the camera needs to be running before you can record",
            rejection(call("PoseTracker", "startRecording"))
        )
        val errors = call("PoseTracker", "addListener", """{"eventName":"poseError"}""")
        val finished = call("PoseTracker", "addListener", """{"eventName":"recordingFinished"}""")
        startTracking()
        awaitEvent(errors)
        resolved(call("PoseTracker", "startRecording", """{"filename":"squat.mp4"}"""))
        resolved(call("PoseTracker", "stopRecording"))
        awaitEvent(finished)
        // Camera setup made the recorder before binding failed; with no camera it records nothing.
        val outcome = resolved(finished)
        assertFalse(outcome.getBoolean("success"))
        assertTrue(outcome.getString("error").startsWith("Recording error code"))
    }

    @Test
    fun stopRemovesPreview() {
        val preview = startTracking()
        resolved(call("PoseTracker", "stop"))
        assertNull(preview.parent)
        assertEquals(Color.BLACK, shadowOf(webView).backgroundColor)
    }
}
