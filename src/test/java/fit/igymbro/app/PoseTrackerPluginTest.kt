/*
 * Drives the PoseTracker plugin through the bridge. startTracking grants the camera, starts
 * tracking and returns the PreviewView that start inserts in the web view's parent directly before
 * the web view, so it is drawn beneath it. Camera setup fails later, off the call, and is reported
 * through the poseError listener, which the tests await.
 */
package fit.igymbro.app

import android.Manifest
import android.graphics.Color
import androidx.camera.view.PreviewView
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

    @Test
    fun permissionDenialsReject() {
        val start = call("PoseTracker", "start")
        answerPermissionPrompt(Manifest.permission.CAMERA, grant = false)
        assertEquals("Camera permission denied", rejection(start))

        // Microphone permission is asked for before the tracking check, since this prompt appears
        // with no tracking running.
        val record = call("PoseTracker", "startRecording")
        answerPermissionPrompt(Manifest.permission.RECORD_AUDIO, grant = false)
        assertEquals("Microphone permission denied — video recording needs audio access", rejection(record))
    }

    @Test
    fun startShowsPreviewUnderWebViewAndReportsCameraError() {
        val errors = call("PoseTracker", "addListener", """{"eventName":"poseError"}""")
        startTracking()
        // The web view turns transparent so the preview below it shows through.
        assertEquals(Color.TRANSPARENT, shadowOf(webView).backgroundColor)
        // CameraX starts, then finds no camera on these machines.
        await(errors)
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
        await(errors)
        // Recording can start once start has run, even though camera binding failed.
        resolved(call("PoseTracker", "startRecording", """{"filename":"squat.mp4"}"""))
        resolved(call("PoseTracker", "stopRecording"))
        await(finished)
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
        // Stop takes the preview out and sets the web view background back to black.
        assertEquals(Color.BLACK, shadowOf(webView).backgroundColor)
    }
}
