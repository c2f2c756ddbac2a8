/*
 * Exposes pose tracking to the web layer as a Capacitor plugin: start and startRecording first
 * secure camera or microphone permission, then do their work on the UI thread. Tracking inserts a
 * full-screen PreviewView beneath the WebView and makes the WebView transparent so the camera
 * shows through, and the manager it creates forwards landmarks and errors as "poseResults" and
 * "poseError" events. Recording outcomes arrive later as "recordingFinished" events, apart from
 * each call's resolution. stop restores a black background and removes the preview and manager.
 */
package fit.igymbro.app

import android.Manifest
import android.graphics.Color
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.camera.view.PreviewView

import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarkerResult

/**
 * These aliases are the names that getPermissionState and requestPermissionForAlias look up below.
 */
@CapacitorPlugin(
    name = "PoseTracker",
    permissions = [
        Permission(alias = "camera", strings = [Manifest.permission.CAMERA]),
        Permission(alias = "microphone", strings = [Manifest.permission.RECORD_AUDIO])
    ]
)
class PoseTrackerPlugin : Plugin() {

    /**
     * Both are null before start and after stop, and startTracking replaces them together.
     */
    private var manager: PoseTrackerManager? = null
    private var previewView: PreviewView? = null

    @PluginMethod
    fun start(call: PluginCall) {
        if (getPermissionState("camera") != PermissionState.GRANTED) {
            // The call is held and resumed in the callback named here, so this string must match
            // that method's name.
            requestPermissionForAlias("camera", call, "cameraPermissionCallback")
            return
        }
        startTracking(call)
    }

    @PermissionCallback
    private fun cameraPermissionCallback(call: PluginCall) {
        if (getPermissionState("camera") == PermissionState.GRANTED) {
            startTracking(call)
        } else {
            call.reject("Camera permission denied")
        }
    }

    private fun startTracking(call: PluginCall) {
        activity.runOnUiThread {
            try {
                // A repeated start first stops the running manager and removes its preview.
                manager?.stop()
                previewView?.let { (it.parent as? ViewGroup)?.removeView(it) }
                // Transparency lets the preview placed beneath the WebView show through the page.
                bridge.webView.setBackgroundColor(Color.TRANSPARENT)

                val pv = PreviewView(context).apply {
                    implementationMode = PreviewView.ImplementationMode.COMPATIBLE
                }
                previewView = pv

                val lp = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
                val parent = bridge.webView.parent
                if (parent is ViewGroup) {
                    // Inserting at the WebView's own index puts the preview beneath it in drawing
                    // order: a WebView at index 0 moves to 1 and the preview takes 0. If the
                    // parent is not a ViewGroup, the preview is never attached, but tracking still
                    // starts.
                    parent.addView(pv, parent.indexOfChild(bridge.webView), lp)
                }

                manager = PoseTrackerManager(
                    context = context,
                    lifecycleOwner = activity,
                    previewView = pv,
                    onResult = { result, ts -> emitPoseResult(result, ts) },
                    onError = { msg ->
                        val err = JSObject().apply { put("message", msg) }
                        notifyListeners("poseError", err)
                    }
                )
                manager?.start()
                // Resolves before camera binding completes, so later setup failures reach the page
                // only as "poseError" events.
                call.resolve()
            } catch (e: Exception) {
                call.reject("Failed to start pose tracking: ${e.message}")
            }
        }
    }

    @PluginMethod
    fun startRecording(call: PluginCall) {
        // Recording always enables audio, so microphone access is required even though tracking
        // only needs the camera.
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            requestPermissionForAlias("microphone", call, "microphonePermissionCallback")
            return
        }
        beginRecording(call)
    }

    @PermissionCallback
    private fun microphonePermissionCallback(call: PluginCall) {
        if (getPermissionState("microphone") == PermissionState.GRANTED) {
            beginRecording(call)
        } else {
            call.reject("Microphone permission denied — video recording needs audio access")
        }
    }

    private fun beginRecording(call: PluginCall) {
        // This only shows tracking was started; the manager itself refuses if the camera is still
        // binding.
        val mgr = manager ?: run {
            call.reject("Start pose tracking first — the camera needs to be running before you can record")
            return
        }

        // Without a filename, the name uses the current epoch milliseconds so successive
        // recordings differ.
        val filename = call.getString("filename") ?: "gymbro-${System.currentTimeMillis()}.mp4"
        activity.runOnUiThread {
            mgr.startRecording(filename) { success, uri, error ->
                val data = JSObject()
                data.put("success", success)
                if (uri != null) data.put("uri", uri)
                if (error != null) data.put("error", error)
                notifyListeners("recordingFinished", data)
            }
        }
        // Resolves before recording begins; success or failure, including immediate refusals, is
        // reported only through "recordingFinished".
        call.resolve()
    }

    @PluginMethod
    fun stopRecording(call: PluginCall) {
        // Resolves without waiting for the file; the finished recording arrives through
        // "recordingFinished".
        activity.runOnUiThread { manager?.stopRecording() }
        call.resolve()
    }

    @PluginMethod
    fun stop(call: PluginCall) {
        activity.runOnUiThread {
            bridge.webView.setBackgroundColor(Color.BLACK)
            manager?.stop()
            manager = null
            previewView?.let {
                (it.parent as? ViewGroup)?.removeView(it)
            }
            previewView = null
            call.resolve()
        }
    }

    private fun emitPoseResult(result: PoseLandmarkerResult, timestamp: Long) {
        // No event is sent for frames where no pose was found.
        if (result.landmarks().isEmpty()) return

        // Only the first detected pose is forwarded.
        val landmarks = result.landmarks()[0]
        val jsArray = JSArray()
        landmarks.forEach { lm ->
            val o = JSObject()
            o.put("x", lm.x())
            o.put("y", lm.y())
            o.put("z", lm.z())
            // Visibility is optional in the result, and a missing value is sent as 0.
            o.put("visibility", lm.visibility().orElse(0f))
            jsArray.put(o)
        }

        val event = JSObject()
        event.put("landmarks", jsArray)
        // This is the wall-clock delivery time stamped by the manager's result listener, not the
        // camera frame timestamp.
        event.put("timestamp", timestamp)
        notifyListeners("poseResults", event)
    }
}
