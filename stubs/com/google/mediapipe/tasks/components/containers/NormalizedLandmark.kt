// Stand-in for MediaPipe tasks-vision, which no registry serves. No pose model runs here, so every
// frame reports no pose.
package com.google.mediapipe.tasks.components.containers

import java.util.Optional

class NormalizedLandmark(private val x: Float, private val y: Float, private val z: Float, private val visibility: Optional<Float>) {
    fun x() = x

    fun y() = y

    fun z() = z

    fun visibility() = visibility
}
