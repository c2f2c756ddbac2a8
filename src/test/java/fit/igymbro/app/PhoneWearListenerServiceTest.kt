/*
 * Feeds watch messages to PhoneWearListenerService by calling onMessageReceived with only a path
 * set. It inspects Wearable's node list and sent-message log, both cleared before each test. Fine
 * location is granted up front so a start request reaches LocationTrackingService, whose intents
 * are delivered by hand.
 */
package fit.igymbro.app

import android.Manifest
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.Wearable
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PhoneWearListenerServiceTest : BridgeTest() {
    private lateinit var listener: PhoneWearListenerService

    @Before
    fun setUpWatch() {
        Wearable.nodes.clear()
        Wearable.sentMessages.clear()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        listener = Robolectric.buildService(PhoneWearListenerService::class.java).create().get()
    }

    /** A message from the watch, handed over as Play services would. */
    private fun watchSays(path: String) {
        listener.onMessageReceived(object : MessageEvent {
            override val path = path
        })
        idle()
    }

    private fun sent(path: String) = Wearable.sentMessages.filter { it.path == path }

    @Test
    fun startRelaysEachFixAndStopSendsDistance() {
        Wearable.nodes += listOf(Node("watch"), Node("tablet"))
        val seenByApp = mutableListOf<Double>()
        // Set before start, to show that the service keeps the app's callback firing alongside its
        // own.
        GpsFilterEngine.onFix = { lat, _, _, _ -> seenByApp += lat }
        GpsFilterEngine.processFix(1.0, 1.0, 5f)

        watchSays("/gymbro/start")
        // Start resets the engine, clearing the fix made just before.
        assertNull(GpsFilterEngine.lastLat)
        assertEquals(listOf(LocationTrackingService.ACTION_START), deliverServiceIntents())
        fix(51.5, -0.1, 5f)
        fix(51.501, -0.1, 5f)

        assertEquals(listOf(1.0, 51.5, 51.501), seenByApp)
        val stats = sent("/gymbro/stats")
        // Each fix sends one stats message to every connected node, in node order, so stats[0] and
        // stats[2] are the watch's copies of the two fixes.
        assertEquals(listOf("watch", "tablet", "watch", "tablet"), stats.map { it.nodeId })
        val first = JSONObject(String(stats[0].data, Charsets.UTF_8))
        assertEquals(0.0, first.getDouble("distanceKm"), 0.0)
        assertFalse(first.has("paceMinPerKm"))
        val second = JSONObject(String(stats[2].data, Charsets.UTF_8))
        assertEquals(0.1112, second.getDouble("distanceKm"), 1e-4)
        assertTrue(second.has("paceMinPerKm"))
        val points = sent("/gymbro/routepoint").map { JSONObject(String(it.data, Charsets.UTF_8)) }
        // A route point also goes to each node for each fix.
        assertEquals(listOf(51.5, 51.5, 51.501, 51.501), points.map { it.getDouble("lat") })

        watchSays("/gymbro/stop")
        assertEquals(listOf(LocationTrackingService.ACTION_STOP), deliverServiceIntents())
        val ended = sent("/gymbro/ended")
        assertEquals(2, ended.size)
        assertEquals(0.1112, JSONObject(String(ended[0].data, Charsets.UTF_8)).getDouble("distanceKm"), 1e-4)
        // After stop, no callback is left on the engine, the app's included.
        assertNull(GpsFilterEngine.onFix)
    }

    @Test
    fun pauseResumeAndUnknownPathsWithNoWatchConnected() {
        watchSays("/gymbro/pause")
        watchSays("/gymbro/resume")
        // An unknown path is ignored: only pause and resume reach the service.
        watchSays("/gymbro/lap")
        assertEquals(listOf(LocationTrackingService.ACTION_PAUSE, LocationTrackingService.ACTION_RESUME), deliverServiceIntents())

        watchSays("/gymbro/start")
        deliverServiceIntents()
        fix(51.5, -0.1, 5f)
        watchSays("/gymbro/stop")
        // With no node connected, nothing is sent, not even for fixes or stop.
        assertTrue(Wearable.sentMessages.isEmpty())
    }
}
