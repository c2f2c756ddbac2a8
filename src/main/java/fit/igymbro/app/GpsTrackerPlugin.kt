package fit.igymbro.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Build
import android.provider.Settings
import android.widget.FrameLayout
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback

/**
 * Capacitor Plugin bridging the JS GPS app to:
 *  - Native GPS filter engine
 *  - OsmDroid map
 *  - LocationTrackingService
 *
 * JS calls start/pause/resume/stop and receives filtered
 * (lat, lng, distanceKm, paceMinPerKm) via the "locationUpdate" event.
 */
@CapacitorPlugin(
    name = "GpsTracker",
    permissions = [
        Permission(
            alias = "location",
            strings = [Manifest.permission.ACCESS_FINE_LOCATION]
        ),
        // Requested separately via requestBackgroundLocation, after the
        // foreground permission is granted.
        Permission(
            alias = "backgroundLocation",
            strings = [Manifest.permission.ACCESS_BACKGROUND_LOCATION]
        )
    ]
)
class GpsTrackerPlugin : Plugin() {

    private var manager: GpsTrackerManager? = null
    private var mapContainer: FrameLayout? = null

    // ── isLocationEnabled ─────────────────────────────────────

    @PluginMethod
    fun isLocationEnabled(call: PluginCall) {
        // The GPS provider or the network provider alone is enough to report enabled.
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        val ret = JSObject()
        ret.put("enabled", enabled)
        call.resolve(ret)
    }

    // ── openLocationSettings ──────────────────────────────────

    @PluginMethod
    fun openLocationSettings(call: PluginCall) {
        // Resolves as soon as the settings screen is launched, not when the user comes back.
        activity.runOnUiThread {
            try {
                val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                activity.startActivity(intent)
                call.resolve()
            } catch (e: Exception) {
                call.reject("Could not open location settings: ${e.message}")
            }
        }
    }

    // ── Permissions ───────────────────────────────────────────
    //
    // Two-stage flow:
    //  1. start() requests ACCESS_FINE_LOCATION via
    //     requestPermissionForAlias("location") and begins tracking once
    //     it is granted.
    //  2. requestBackgroundLocation() requests ACCESS_BACKGROUND_LOCATION
    //     via requestPermissionForAlias("backgroundLocation"), only after
    //     the foreground permission is granted.

    @PluginMethod
    fun start(call: PluginCall) {
        if (getPermissionState("location") != PermissionState.GRANTED) {
            // The call is held and resumed in locationPermissionCallback, which is found by this
            // exact name.
            requestPermissionForAlias("location", call, "locationPermissionCallback")
        } else {
            beginTracking(call)
        }
    }

    /**
     * Explicitly ask for background (always-on) location. The foreground
     * permission must already be granted.
     */
    @PluginMethod
    fun requestBackgroundLocation(call: PluginCall) {
        if (getPermissionState("location") != PermissionState.GRANTED) {
            call.reject("Foreground location must be granted first")
            return
        }
        // Before API 29 the foreground grant also covers background use.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // API < 29: background location implicit, no separate prompt.
            call.resolve()
            return
        }
        if (getPermissionState("backgroundLocation") == PermissionState.GRANTED) {
            call.resolve()
            return
        }
        requestPermissionForAlias("backgroundLocation", call, "backgroundLocationCallback")
    }

    /**
     * Runs after the location prompt, whatever the user chose.
     */
    @PermissionCallback
    private fun locationPermissionCallback(call: PluginCall) {
        if (getPermissionState("location") == PermissionState.GRANTED) {
            beginTracking(call)
        } else {
            call.reject("Location permission denied")
        }
    }

    @PermissionCallback
    private fun backgroundLocationCallback(call: PluginCall) {
        if (getPermissionState("backgroundLocation") == PermissionState.GRANTED) {
            call.resolve()
        } else {
            call.reject("Background location denied — tracking will pause when the app is backgrounded")
        }
    }

    private fun beginTracking(call: PluginCall) {
        // The view hierarchy may only be changed on the UI thread.
        activity.runOnUiThread {
            try {
                // A repeated start first releases the previous map, so stop only has one to remove.
                manager?.teardownMap()
                mapContainer?.let { (it.parent as? android.view.ViewGroup)?.removeView(it) }
                // Build map container and insert it behind the other views
                val container = FrameLayout(context)
                mapContainer = container

                // Index 0 puts the map below the web view in drawing order. If the root view is
                // not a ViewGroup, the container is never attached, but tracking still starts.
                val rootView = bridge.webView.rootView
                val lp = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
                (rootView as? android.view.ViewGroup)?.addView(container, 0, lp)

                val mgr = GpsTrackerManager(context, container)
                manager = mgr
                // The map is built before the engine listener is replaced, so points already in
                // the engine are replayed once by setupMap(). The engine holds a single listener,
                // and each start overwrites it.
                mgr.setupMap()

                // Wire the engine → map + JS event bridge
                GpsFilterEngine.onFix = { lat, lng, distKm, paceMinKm ->
                    mgr.onEngineFix(lat, lng)
                    val data = JSObject().apply {
                        put("lat", lat)
                        put("lng", lng)
                        put("distanceKm", distKm)
                        // The key is left out, not sent as null, when there is no pace yet (the
                        // first fix).
                        if (paceMinKm != null) put("paceMinPerKm", paceMinKm)
                    }
                    notifyListeners("locationUpdate", data)
                }

                // Start the background service
                LocationTrackingService.start(context)

                // Resolves once the service start has been requested.
                call.resolve()
            } catch (e: Exception) {
                call.reject("Failed to start GPS tracking: ${e.message}")
            }
        }
    }

    // ── pause / resume / stop ─────────────────────────────────

    @PluginMethod
    fun pause(call: PluginCall) {
        // Pause and resume only reach the service; the map and the event listener stay in place.
        LocationTrackingService.pause(context)
        call.resolve()
    }

    @PluginMethod
    fun resume(call: PluginCall) {
        LocationTrackingService.resume(context)
        call.resolve()
    }

    @PluginMethod
    fun stop(call: PluginCall) {
        activity.runOnUiThread {
            LocationTrackingService.stop(context)
            // Cleared before teardown so no further locationUpdate events reach JS. The engine's
            // route and distance are kept.
            GpsFilterEngine.onFix = null
            manager?.teardownMap()
            manager = null
            // The container is detached from whatever parent holds it.
            mapContainer?.parent?.let { (it as? android.view.ViewGroup)?.removeView(mapContainer) }
            mapContainer = null
            call.resolve()
        }
    }
}
