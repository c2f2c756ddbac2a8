/*
 * Keeps one shared running state for a GPS track: accepted route points, total distance and
 * timing. Fixes enter through processFix. Fixes with poor accuracy are dropped. The first fix
 * after reset or resume becomes an anchor, and later fixes count only if they moved past the noise
 * floor from the last accepted point. Each accepted fix is reported through onFix. Pace depends on
 * reset() having set startTimeMs.
 */
package fit.igymbro.app

import kotlin.math.pow

/**
 * Native GPS filter engine.
 * Filters: noise_floor (distance < max(6m, accuracy*0.6) = noise)
 *          accuracy_gate (accuracy > 30m = skip point)
 */
object GpsFilterEngine {

    private const val NOISE_FLOOR_MIN_M = 6.0
    private const val MAX_ACCEPTABLE_ACCURACY_M = 30f

    var lastLat: Double? = null
        private set
    var lastLng: Double? = null
        private set
    var distanceKm: Double = 0.0
        private set
    val routePoints = mutableListOf<Pair<Double, Double>>()
    var startTimeMs: Long = 0L
        private set
    private var pausedAtMs: Long? = null

    var onFix: ((lat: Double, lng: Double, distanceKm: Double, paceMinPerKm: Double?) -> Unit)? = null

    fun reset() {
        distanceKm = 0.0
        lastLat = null
        lastLng = null
        routePoints.clear()
        startTimeMs = System.currentTimeMillis()
        pausedAtMs = null
    }

    fun pause() {
        // Repeated pause calls keep the first pause time, so resume subtracts the whole paused
        // span.
        pausedAtMs = pausedAtMs ?: System.currentTimeMillis()
    }

    /** Leaves the paused time out of pace, and makes the next fix a new anchor. */
    fun resume() {
        // Resume without an earlier pause changes nothing.
        val pausedAt = pausedAtMs ?: return
        startTimeMs += System.currentTimeMillis() - pausedAt
        pausedAtMs = null
        lastLat = null
        lastLng = null
    }

    fun processFix(lat: Double, lng: Double, accuracy: Float) {
        if (accuracy > MAX_ACCEPTABLE_ACCURACY_M) return

        val prevLat = lastLat
        val prevLng = lastLng

        if (prevLat != null && prevLng != null) {
            val dKm = haversineKm(prevLat, prevLng, lat, lng)
            val dM = dKm * 1000
            // Example: accuracy 20 m gives a 12 m floor, and accuracy 5 m gives the 6 m minimum.
            val noiseFloor = maxOf(NOISE_FLOOR_MIN_M, accuracy * 0.6)
            if (dM < noiseFloor) return

            // The anchor moves only on accepted fixes, so small steps add up against it. Two 4 m
            // steps from the anchor make 8 m, which passes the floor as one jump.
            distanceKm += dKm
            lastLat = lat
            lastLng = lng
            routePoints.add(lat to lng)

            // Elapsed time is wall-clock time since reset(), less paused time. Example: 30 min over
            // 5 km gives 6.0 min/km.
            val elapsedMin = (System.currentTimeMillis() - startTimeMs) / 60000.0
            val pace = if (distanceKm > 0) elapsedMin / distanceKm else null
            onFix?.invoke(lat, lng, distanceKm, pace)
        } else {
            lastLat = lat
            lastLng = lng
            routePoints.add(lat to lng)
            // An anchor fix adds a route point but no distance, and reports a null pace.
            onFix?.invoke(lat, lng, distanceKm, null)
        }
    }

    private fun haversineKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val R = 6371.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = Math.sin(dLat / 2).pow(2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2).pow(2)
        // Returns the great-circle distance on a sphere with radius 6371 km.
        return R * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
    }
}
