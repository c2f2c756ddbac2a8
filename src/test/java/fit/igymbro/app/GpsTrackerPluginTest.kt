/*
 * Drives the GpsTracker plugin through the bridge, with fine location granted by hand.
 * startTracking registers the locationUpdate listener before start, so every fix event lands on
 * that listener's callback id. It also passes the single ACTION_START intent to the shared
 * LocationTrackingService. Fixes from BridgeTest.fix go through GpsFilterEngine, so the same
 * accuracy gate and distance floor apply to what the listener receives.
 */
package fit.igymbro.app

import android.Manifest
import android.app.NotificationManager
import android.location.LocationManager
import android.provider.Settings
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Polyline
import org.robolectric.Shadows.shadowOf

class GpsTrackerPluginTest : BridgeTest() {
    /**
     * Reads the tracking service's notification by its id; its text shows the tracking state.
     */
    private fun notificationText() = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification(LocationTrackingService.NOTIFICATION_ID).extras.getString("android.text")

    private fun startTracking(): String {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val listener = call("GpsTracker", "addListener", """{"eventName":"locationUpdate"}""")
        resolved(call("GpsTracker", "start"))
        assertEquals(listOf(LocationTrackingService.ACTION_START), deliverServiceIntents())
        return listener
    }

    @Test
    fun isLocationEnabledFollowsProviders() {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        assertTrue(resolved(call("GpsTracker", "isLocationEnabled")).getBoolean("enabled"))
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        assertFalse(resolved(call("GpsTracker", "isLocationEnabled")).getBoolean("enabled"))
    }

    @Test
    fun openLocationSettingsStartsSettingsScreen() {
        val id = call("GpsTracker", "openLocationSettings")
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        resolved(id)
    }

    @Test
    fun startAsksForLocationAndRejectsOnDenial() {
        // Robolectric grants nothing by default, so start has to prompt.
        val id = call("GpsTracker", "start")
        answerPermissionPrompt(Manifest.permission.ACCESS_FINE_LOCATION, grant = false)
        assertEquals("Location permission denied", rejection(id))
    }

    @Test
    fun startShowsMapRunsServiceAndSendsFilteredFixes() {
        // A fix from before start proves that start clears the engine: lastLat is null afterwards.
        GpsFilterEngine.processFix(10.0, 10.0, 5f)
        val listener = startTracking()

        // Start puts a container holding the MapView as the first child of the web view's root,
        // with a Polyline overlay for the route.
        val container = (webView.rootView as ViewGroup).getChildAt(0) as ViewGroup
        val map = container.getChildAt(0) as MapView
        assertTrue(map.overlays.any { it is Polyline })
        assertEquals("Tracking your session", shadowOf(trackingService).lastForegroundNotification.extras.getString("android.text"))
        assertNull(GpsFilterEngine.lastLat)

        fix(51.5, -0.1, 5f)
        val first = resolved(listener)
        assertEquals(51.5, first.getDouble("lat"), 1e-9)
        assertEquals(-0.1, first.getDouble("lng"), 1e-9)
        assertEquals(0.0, first.getDouble("distanceKm"), 0.0)
        // The first fix after start has no pace, and the key is left out rather than sent as null.
        assertFalse(first.has("paceMinPerKm"))

        fix(51.501, -0.1, 5f)
        val second = resolved(listener)
        // 0.001 degree of latitude is about 111.2 m, or 0.1112 km.
        assertEquals(0.1112, second.getDouble("distanceKm"), 1e-4)
        assertTrue(second.has("paceMinPerKm"))

        // 31 m fails the accuracy gate, and 51.50101 is about 1.1 m from the anchor, under the 6 m
        // floor, so neither fix sends an event.
        fix(51.51, -0.1, 31f)
        fix(51.50101, -0.1, 5f)
        assertEquals(2, messages(listener).size)
    }

    @Test
    fun requestBackgroundLocationNeedsForegroundFirst() {
        assertEquals("Foreground location must be granted first", rejection(call("GpsTracker", "requestBackgroundLocation")))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val id = call("GpsTracker", "requestBackgroundLocation")
        answerPermissionPrompt(Manifest.permission.ACCESS_BACKGROUND_LOCATION, grant = true)
        resolved(id)
    }

    @Test
    fun pauseResumeAndStopDriveTheService() {
        val root = webView.rootView as ViewGroup
        val views = root.childCount
        val listener = startTracking()
        // A second start replaces the first one's map and location updates.
        val begun = System.currentTimeMillis()
        resolved(call("GpsTracker", "start"))
        assertEquals(listOf(LocationTrackingService.ACTION_START), deliverServiceIntents())
        fix(51.5, -0.1, 5f)

        resolved(call("GpsTracker", "pause"))
        assertEquals(listOf(LocationTrackingService.ACTION_PAUSE), deliverServiceIntents())
        assertEquals("Paused — tap to resume in the app", notificationText())
        fix(51.501, -0.1, 5f)
        // The move made while paused is not counted; the only earlier fix came with distance 0.
        assertEquals(0.0, GpsFilterEngine.distanceKm, 0.0)
        // The paused time, and the move made in it, count for neither pace nor distance.
        val pausedFrom = System.currentTimeMillis()
        Thread.sleep(500)
        val pausedMs = System.currentTimeMillis() - pausedFrom

        resolved(call("GpsTracker", "resume"))
        assertEquals(listOf(LocationTrackingService.ACTION_RESUME), deliverServiceIntents())
        assertEquals("Tracking your session", notificationText())
        // Distance is still 0 after resume and reaches only 0.1112 km at 51.502, so the 51.5 to
        // 51.501 move made while paused never counts.
        fix(51.501, -0.1, 5f)
        assertEquals(0.0, resolved(listener).getDouble("distanceKm"), 0.0)
        fix(51.502, -0.1, 5f)
        val resumed = resolved(listener)
        assertEquals(0.1112, resumed.getDouble("distanceKm"), 1e-4)
        val trackedMs = (resumed.getDouble("paceMinPerKm") * resumed.getDouble("distanceKm") * 60000).toLong()
        // Tracked time, recovered from pace as in GpsFilterEngineTest, must not exceed the time
        // since the second start minus the pause.
        assertTrue("$trackedMs", trackedMs <= System.currentTimeMillis() - begun - pausedMs)

        val mapContainer = root.getChildAt(0)
        resolved(call("GpsTracker", "stop"))
        assertEquals(listOf(LocationTrackingService.ACTION_STOP), deliverServiceIntents())
        assertTrue(shadowOf(trackingService).isStoppedBySelf)
        // Stop detaches the map container and leaves the root with its original child count.
        assertNull(mapContainer.parent)
        assertEquals(views, root.childCount)
        val events = messages(listener).size
        // After stop, a fix changes neither the distance nor the event count.
        fix(51.503, -0.1, 5f)
        assertEquals(0.1112, GpsFilterEngine.distanceKm, 1e-4)
        assertEquals(events, messages(listener).size)
    }
}
