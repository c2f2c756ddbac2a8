// Stand-in for MediaPipe tasks-vision, which no registry serves. No pose model runs here, so every
// frame reports no pose.
package com.google.mediapipe.tasks.vision.core

enum class RunningMode { IMAGE, VIDEO, LIVE_STREAM }
