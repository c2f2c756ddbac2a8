// Stand-in for MediaPipe tasks-vision, which no registry serves. No pose model runs here, so every
// frame reports no pose.
package com.google.mediapipe.tasks.core

enum class Delegate { CPU, GPU }

class BaseOptions private constructor() {
    class Builder internal constructor() {
        /**
         * This stub ignores the model path and the delegate, and loads no model.
         */
        fun setModelAssetPath(path: String) = this

        fun setDelegate(delegate: Delegate) = this

        fun build() = BaseOptions()
    }

    companion object {
        fun builder() = Builder()
    }
}
