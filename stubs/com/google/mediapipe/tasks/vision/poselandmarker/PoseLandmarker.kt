// Stand-in for MediaPipe tasks-vision, which no registry serves. No pose model runs here, so every
// frame reports no pose.
package com.google.mediapipe.tasks.vision.poselandmarker

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode

class PoseLandmarkerResult(private val landmarks: List<List<NormalizedLandmark>>) {
    fun landmarks() = landmarks
}

class PoseLandmarker private constructor(private val options: PoseLandmarkerOptions) {
    /** Answers each frame, through the result listener, with no pose found. */
    fun detectAsync(image: MPImage, timestampMs: Long) {
        // The listener runs at once on the calling thread, unlike MediaPipe, which answers
        // asynchronously and throws on a non-increasing timestamp.
        options.resultListener?.run(PoseLandmarkerResult(emptyList()), image)
    }

    fun close() {}

    fun interface ResultListener {
        fun run(result: PoseLandmarkerResult, input: MPImage)
    }

    fun interface ErrorListener {
        fun onError(e: RuntimeException)
    }

    class PoseLandmarkerOptions private constructor(val resultListener: ResultListener?) {
        class Builder internal constructor() {
            private var resultListener: ResultListener? = null

            /**
             * Every setter except setResultListener ignores its argument in this stub.
             */
            fun setBaseOptions(baseOptions: BaseOptions) = this

            fun setRunningMode(runningMode: RunningMode) = this

            fun setMinPoseDetectionConfidence(confidence: Float) = this

            fun setMinTrackingConfidence(confidence: Float) = this

            fun setMinPosePresenceConfidence(confidence: Float) = this

            fun setResultListener(listener: ResultListener) = apply { resultListener = listener }

            fun setErrorListener(listener: ErrorListener) = this

            fun build() = PoseLandmarkerOptions(resultListener)
        }

        companion object {
            fun builder() = Builder()
        }
    }

    companion object {
        fun createFromOptions(context: Context, options: PoseLandmarkerOptions) = PoseLandmarker(options)
    }
}
