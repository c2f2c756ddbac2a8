// Stand-in for MediaPipe tasks-vision, which no registry serves. No pose model runs here, so every
// frame reports no pose.
package com.google.mediapipe.framework.image

import android.graphics.Bitmap

class MPImage internal constructor(val bitmap: Bitmap)

class BitmapImageBuilder(private val bitmap: Bitmap) {
    fun build() = MPImage(bitmap)
}
