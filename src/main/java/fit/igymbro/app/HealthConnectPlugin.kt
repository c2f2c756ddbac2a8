package fit.igymbro.app

import androidx.activity.result.ActivityResultLauncher
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter

import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Capacitor plugin bridging the phone side to Android Health Connect.
 *
 * This plugin lets the web side:
 *   - check if Health Connect is available on this device,
 *   - request read permissions for heart rate,
 *   - fetch heart-rate samples over a time window.
 */
@CapacitorPlugin(name = "GymBroHealth")
class HealthConnectPlugin : Plugin() {

    /**
     * Stays null when the SDK status was not available during load(), so every method that needs a
     * client rejects instead of calling Health Connect.
     */
    private var healthConnectClient: HealthConnectClient? = null
    /**
     * Only the latest requesting call is kept, and the launcher callback resolves just that one.
     */
    private var pendingPermissionCall: PluginCall? = null
    private lateinit var permissionLauncher: ActivityResultLauncher<Set<String>>

    /**
     * Permission strings passed to the launcher. "granted" is true only when every one of them was
     * granted.
     */
    private val PERMISSIONS = setOf(
        HealthPermission.getReadPermission(HeartRateRecord::class)
    )

    override fun load() {
        // Register the permission launcher with the activity's result registry.
        permissionLauncher = bridge.activity.activityResultRegistry.register(
            "gymbroHealthConnectPermissions",
            PermissionController.createRequestPermissionResultContract()
        ) { grantedPermissions ->
            val call = pendingPermissionCall ?: return@register
            val result = JSObject().apply {
                // A partial grant reports false. Denial still resolves with granted=false rather
                // than rejecting.
                put("granted", grantedPermissions.containsAll(PERMISSIONS))
            }
            call.resolve(result)
            // Cleared after resolving so a later stray result is ignored.
            pendingPermissionCall = null
        }

        // Cache a client instance if the SDK status is available.
        try {
            // Any exception from the status check leaves the client null; it is not retried until
            // load() runs again.
            val sdkStatus = HealthConnectClient.getSdkStatus(context)
            if (sdkStatus == HealthConnectClient.SDK_AVAILABLE) {
                healthConnectClient = HealthConnectClient.getOrCreate(context)
            }
        } catch (e: Exception) {
            // Health Connect not installed or not supported on this device.
        }
    }

    @PluginMethod
    fun isAvailable(call: PluginCall) {
        // Queried afresh on each call, independently of the client cached in load().
        val sdkStatus = HealthConnectClient.getSdkStatus(context)
        val result = JSObject().apply {
            put("available", sdkStatus == HealthConnectClient.SDK_AVAILABLE)
            // `needsInstall` tells the UI whether to prompt installing/updating
            // the Health Connect app.
            put("needsInstall", sdkStatus == HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED)
        }
        call.resolve(result)
    }

    @PluginMethod
    override fun requestPermissions(call: PluginCall) {
        healthConnectClient ?: run {
            call.reject("Health Connect is not available on this device")
            return
        }
        pendingPermissionCall = call
        permissionLauncher.launch(PERMISSIONS)
        // Actual resolution happens in the launcher callback registered in load().
    }

    @PluginMethod
    fun getHeartRateSamples(call: PluginCall) {
        val client = healthConnectClient ?: run {
            call.reject("Health Connect is not available on this device")
            return
        }
        // Required start of the window, in epoch milliseconds.
        val startTime = call.getLong("startTime") ?: run {
            call.reject("startTime is required")
            return
        }
        // Open-ended windows run up to the current time.
        val endTime = call.getLong("endTime") ?: System.currentTimeMillis()

        // Health Connect calls are suspending, so we run them on a background coroutine.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Health Connect answers one page at a time; each page's token asks for the next.
                val records = mutableListOf<HeartRateRecord>()
                var pageToken: String? = null
                do {
                    val request = ReadRecordsRequest(
                        recordType = HeartRateRecord::class,
                        timeRangeFilter = TimeRangeFilter.between(
                            java.time.Instant.ofEpochMilli(startTime),
                            java.time.Instant.ofEpochMilli(endTime)
                        ),
                        pageToken = pageToken
                    )
                    // The call resolves or rejects from this background coroutine, not the main
                    // thread.
                    val response = client.readRecords(request)
                    records += response.records
                    pageToken = response.pageToken
                } while (pageToken != null)

                val samples = JSArray()
                // Output follows record order, then sample order within each record. For example,
                // records holding 3 and 2 samples yield 5 entries.
                for (record in records) {
                    // Each HeartRateRecord can contain multiple bpm readings over its
                    // time range. We flatten them all into a
                    // flat list of {time, bpm} pairs for the web side.
                    for (sample in record.samples) {
                        samples.put(JSObject().apply {
                            // Epoch milliseconds, the same unit as the startTime and endTime
                            // inputs.
                            put("time", sample.time.toEpochMilli())
                            put("bpm", sample.beatsPerMinute)
                        })
                    }
                }

                val result = JSObject().apply {
                    put("samples", samples)
                }
                call.resolve(result)
            } catch (e: Exception) {
                // Any failure, including the request build, rejects with the exception's message
                // text.
                call.reject("Failed to read heart rate: ${e.message}")
            }
        }
    }
}
