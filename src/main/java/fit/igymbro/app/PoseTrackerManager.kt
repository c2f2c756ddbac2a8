/*
 * Runs a front-camera session that shows a live preview, feeds each analyzed frame to a MediaPipe
 * pose landmarker in live-stream mode, and can record HD video with audio into the shared Movies
 * collection. start() builds the landmarker synchronously, then binds the camera asynchronously on
 * the main thread, so videoCapture stays null until binding finishes and recordings requested
 * before then are refused. Frames arrive on one analysis thread, are rotated upright and passed to
 * detectAsync; results and errors come back through the constructor callbacks. stop() ends any
 * recording, unbinds the camera, closes the landmarker on the analysis thread and shuts that
 * thread down.
 */
package fit.igymbro.app

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.MediaStoreOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner

import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.Delegate
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarker
import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarkerResult

import java.io.File
import java.util.concurrent.Executors

/**
 * Owns the CameraX + MediaPipe PoseLandmarker lifecycle.
 * Uses Preview for display, ImageAnalysis for landmarks, VideoCapture+MediaStore for recording.
 */
class PoseTrackerManager(
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner,
    private val previewView: PreviewView,
    private val onResult: (PoseLandmarkerResult, Long) -> Unit,
    private val onError: (String) -> Unit
) {
    /**
     * Set only once the provider future completes inside setupCamera, so a stop() that comes
     * earlier skips the unbind.
     */
    private var cameraProvider: ProcessCameraProvider? = null
    /**
     * Null after a failed model load or after stop(); processFrame then skips detection but still
     * closes each frame.
     */
    private var poseLandmarker: PoseLandmarker? = null
    /**
     * Assigned only inside the camera listener, so startRecording also treats it as the signal
     * that the camera is ready.
     */
    private var videoCapture: VideoCapture<Recorder>? = null
    /**
     * At most one recording at a time; it is cleared by stopRecording, by stop(), or by its own
     * Finalize event, whichever comes first.
     */
    private var activeRecording: Recording? = null
    /**
     * One thread keeps frames serial and in order, which live-stream detection needs for
     * increasing timestamps, and it is also where the landmarker gets closed.
     */
    private val analysisExecutor = Executors.newSingleThreadExecutor()

    fun start() {
        // The landmarker exists, or has failed to load and stays null, before any frame can reach
        // processFrame.
        setupPoseLandmarker()
        setupCamera()
    }

    fun stop() {
        // The Finalize event of a stopped recording still reaches that recording's onFinalize
        // afterwards.
        activeRecording?.stop()
        activeRecording = null
        cameraProvider?.unbindAll()
        // Closed on the analysis thread, after any detection already running there.
        poseLandmarker?.let { analysisExecutor.execute { it.close() } }
        // Frames already queued on the analysis thread now read null and skip detection.
        poseLandmarker = null
        // shutdown still runs the queued close task before the thread ends, but accepts no further
        // work, so this manager cannot be started again.
        analysisExecutor.shutdown()
    }

    private fun setupPoseLandmarker() {
        try {
            // Loads the lite model from app assets on the GPU delegate; any load or delegate
            // failure lands in the catch and goes to onError instead of throwing.
            val baseOptions = BaseOptions.builder()
                .setModelAssetPath("pose_landmarker_lite.task")
                .setDelegate(Delegate.GPU)
                .build()

            // In LIVE_STREAM mode results arrive through the listener, not as return values; the
            // listener ignores the frame timestamp it is given and stamps each result with
            // wall-clock milliseconds at delivery.
            val options = PoseLandmarker.PoseLandmarkerOptions.builder()
                .setBaseOptions(baseOptions)
                .setRunningMode(RunningMode.LIVE_STREAM)
                .setMinPoseDetectionConfidence(0.5f)
                .setMinTrackingConfidence(0.5f)
                .setMinPosePresenceConfidence(0.5f)
                .setResultListener { result, _ ->
                    onResult(result, System.currentTimeMillis())
                }
                .setErrorListener { e ->
                    Log.e("PoseTracker", "MediaPipe error", e)
                    // Falls back to a fixed message when the exception carries none.
                    onError(e.message ?: "Unknown MediaPipe error")
                }
                .build()

            poseLandmarker = PoseLandmarker.createFromOptions(context, options)
        } catch (e: Exception) {
            Log.e("PoseTracker", "Failed to init PoseLandmarker", e)
            onError("Failed to load pose model: ${e.message}")
        }
    }

    private fun setupCamera() {
        // The camera is bound in the future's listener on the main executor, so this returns
        // before the camera is running.
        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
        cameraProviderFuture.addListener({
            try {
                cameraProvider = cameraProviderFuture.get()

                val preview = Preview.Builder().build()
                preview.setSurfaceProvider(previewView.surfaceProvider)

                // KEEP_ONLY_LATEST drops frames that arrive while one is still being analyzed, so
                // slow detection lowers the analyzed rate instead of building a backlog.
                val analysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                analysis.setAnalyzer(analysisExecutor) { frame -> processFrame(frame) }

                val recorder = Recorder.Builder()
                    .setQualitySelector(QualitySelector.from(Quality.HD))
                    .build()
                videoCapture = VideoCapture.withOutput(recorder)

                val selector = CameraSelector.DEFAULT_FRONT_CAMERA
                // Clears any use cases already bound by an earlier setup, so this bind replaces
                // them rather than adding to them.
                cameraProvider?.unbindAll()
                cameraProvider?.bindToLifecycle(
                    lifecycleOwner, selector, preview, analysis, videoCapture
                )
            } catch (e: Exception) {
                Log.e("PoseTracker", "Camera setup failed", e)
                onError("Camera setup failed: ${e.message}")
            }
        }, ContextCompat.getMainExecutor(context))
    }

    /**
     * Every outcome goes through onFinalize(success, uri, error): early refusals call it
     * synchronously with success false, and a started recording calls it once on the main thread
     * when finalized. For example, a call before the camera listener has run gets (false, null,
     * "Camera not ready yet").
     */
    fun startRecording(filename: String, onFinalize: (Boolean, String?, String?) -> Unit) {
        val vc = videoCapture ?: run {
            onFinalize(false, null, "Camera not ready yet")
            return
        }
        if (activeRecording != null) {
            onFinalize(false, null, "Already recording")
            return
        }

        try {
            // Android 10 and later write through MediaStore with a relative path under Movies;
            // older versions write a File directly into the public Movies directory.
            val pending = when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
                    val cv = ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
                        put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/GymBro")
                    }
                    val outputOptions = MediaStoreOutputOptions.Builder(
                        context.contentResolver,
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    ).setContentValues(cv).build()
                    vc.output.prepareRecording(context, outputOptions)
                }
                else -> {
                    val dir = File(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                        "GymBro"
                    )
                    if (!dir.exists()) dir.mkdirs()
                    val target = File(dir, filename)
                    // Rejects names that escape the folder, such as "../x.mp4", which resolves
                    // outside dir; appending the separator also stops a sibling folder whose name
                    // merely starts with the same text from passing.
                    if (!target.canonicalPath.startsWith(dir.canonicalPath + File.separator)) {
                        onFinalize(false, null, "Invalid filename")
                        return
                    }
                    val outputOptions = FileOutputOptions.Builder(target).build()
                    vc.output.prepareRecording(context, outputOptions)
                }
            }

            // Audio is enabled, so RECORD_AUDIO must already be granted; a start that throws is
            // reported by the catch below.
            activeRecording = pending
                .withAudioEnabled()
                .start(ContextCompat.getMainExecutor(context)) { event ->
                    if (event is VideoRecordEvent.Finalize) {
                        // Clearing here lets a new recording start once this one finalizes, even
                        // if stopRecording was never called.
                        activeRecording = null
                        if (!event.hasError()) {
                            // On the MediaStore path this is a content URI; on the file path it
                            // refers to the target file.
                            onFinalize(true, event.outputResults.outputUri.toString(), null)
                        } else {
                            onFinalize(false, null, "Recording error code: ${event.error}")
                        }
                    }
                }
        } catch (e: Exception) {
            Log.e("PoseTracker", "Failed to start recording", e)
            // The message may be null, so callers can receive a null error string.
            onFinalize(false, null, e.message)
        }
    }

    fun stopRecording() {
        // Does nothing when not recording; the result of a running recording still arrives through
        // its Finalize event.
        activeRecording?.stop()
        activeRecording = null
    }

    private fun processFrame(imageProxy: ImageProxy) {
        try {
            val bitmap = imageProxy.toBitmap()

            val rotationDegrees = imageProxy.imageInfo.rotationDegrees
            // Rotating by rotationDegrees makes the image upright, e.g. a 640x480 frame with
            // rotation 90 becomes a 480x640 bitmap.
            val rotated = if (rotationDegrees != 0) {
                val matrix = Matrix().apply { postRotate(rotationDegrees.toFloat()) }
                Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            } else bitmap

            val mpImage = BitmapImageBuilder(rotated).build()
            // Uses the camera frame's own timestamp, which increases across the serial frames, so
            // successive calls stay ordered.
            poseLandmarker?.detectAsync(mpImage, imageProxy.imageInfo.timestamp)
        } catch (e: Exception) {
            Log.e("PoseTracker", "Frame processing error", e)
        } finally {
            // Closing in finally returns every frame to CameraX, even when conversion or detection
            // throws; an unclosed frame would stop further frames from arriving.
            imageProxy.close()
        }
    }
}
