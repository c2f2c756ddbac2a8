package fit.igymbro.app

import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Wearable
import com.google.android.gms.wearable.WearableListenerService

import org.json.JSONObject

/**
 * Listens for control commands sent from the Wear OS watch app (start, pause,
 * resume, stop) and forwards them into [LocationTrackingService].
 */
class PhoneWearListenerService : WearableListenerService() {

    /**
     * Unrecognised paths are ignored.
     */
    override fun onMessageReceived(event: MessageEvent) {
        when (event.path) {
            "/gymbro/start" -> {
                GpsFilterEngine.reset()
                LocationTrackingService.start(applicationContext)
                // Each start wraps whatever onFix is set, unless that is already this relay.
                attachStatsRelay()
            }
            "/gymbro/pause" -> LocationTrackingService.pause(applicationContext)
            "/gymbro/resume" -> LocationTrackingService.resume(applicationContext)
            "/gymbro/stop" -> {
                LocationTrackingService.stop(applicationContext)
                // Distance is read when this runs, right after the stop request is sent.
                sendSessionEnded()
                // Detach the stats relay so we don't hold onto the previous
                // session's callback reference after the session ends.
                GpsFilterEngine.onFix = null
            }
        }
    }

    /**
     * Wires up the engine's onFix callback to push live stats + route points
     * back to the watch. Since onFix can only hold one callback at a time, we
     * capture whatever was already registered and chain it here.
     */
    private fun attachStatsRelay() {
        val previousOnFix = GpsFilterEngine.onFix
        if (previousOnFix != null && previousOnFix === statsRelay) return
        statsRelay = { lat, lng, distanceKm, paceMinPerKm ->
            // Call whatever was registered before us, then relay to the watch.
            previousOnFix?.invoke(lat, lng, distanceKm, paceMinPerKm)
            sendStatsUpdate(distanceKm, paceMinPerKm)
            sendRoutePoint(lat, lng)
        }
        GpsFilterEngine.onFix = statsRelay
    }

    private fun sendStatsUpdate(distanceKm: Double, paceMinPerKm: Double?) {
        val payload = JSONObject().apply {
            put("distanceKm", distanceKm)
            // The key is omitted when pace is null, so the receiver must treat a missing key as no
            // pace.
            paceMinPerKm?.let { put("paceMinPerKm", it) }
        }.toString()
        sendToAllNodes("/gymbro/stats", payload)
    }

    private fun sendRoutePoint(lat: Double, lng: Double) {
        val payload = JSONObject().apply {
            put("lat", lat)
            put("lng", lng)
        }.toString()
        sendToAllNodes("/gymbro/routepoint", payload)
    }

    private fun sendSessionEnded() {
        val payload = JSONObject().apply {
            put("distanceKm", GpsFilterEngine.distanceKm)
        }.toString()
        sendToAllNodes("/gymbro/ended", payload)
    }

    companion object {
        /** The relay last attached; the service may be rebuilt between messages. */
        private var statsRelay: ((Double, Double, Double, Double?) -> Unit)? = null
    }

    /**
     * Sends a message to every connected node, fetching the node list first
     * instead of targeting a fixed node ID.
     */
    private fun sendToAllNodes(path: String, jsonPayload: String) {
        val client = Wearable.getMessageClient(applicationContext)
        val nodeClient = Wearable.getNodeClient(applicationContext)

        // With no connected nodes nothing is sent. Send results and lookup failures are not
        // checked.
        nodeClient.connectedNodes.addOnSuccessListener { nodes ->
            for (node in nodes) {
                // Payload is encoded as UTF-8 bytes.
                client.sendMessage(node.id, path, jsonPayload.toByteArray(Charsets.UTF_8))
            }
        }
    }
}
