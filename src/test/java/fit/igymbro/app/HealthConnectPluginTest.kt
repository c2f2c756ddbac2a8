/*
 * Tests the health plugin's availability, permission and heart-rate reads. Records go in through
 * HealthConnectClient, and reads come back through the bridge with await, since they finish off
 * the plugin thread.
 */
package fit.igymbro.app

import android.app.Activity
import android.content.Intent
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.records.HeartRateRecord
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class HealthConnectPluginTest : BridgeTest() {
    /**
     * One record spans a minute from start, with sample i at start plus i seconds.
     */
    private fun record(start: Long, vararg bpm: Long) = HeartRateRecord(
        Instant.ofEpochMilli(start), Instant.ofEpochMilli(start + 60_000),
        bpm.mapIndexed { i, b -> HeartRateRecord.Sample(Instant.ofEpochMilli(start + i * 1000L), b) }
    )

    @Test
    fun isAvailableReportsHealthConnect() {
        val result = resolved(call("GymBroHealth", "isAvailable"))
        assertTrue(result.getBoolean("available"))
        assertFalse(result.getBoolean("needsInstall"))
    }

    @Test
    fun requestPermissionsReportsWhatWasGranted() {
        for (granted in listOf(arrayOf("android.permission.health.READ_HEART_RATE"), arrayOf())) {
            val id = call("GymBroHealth", "requestPermissions")
            // The plugin asks by starting an activity for result with the Health Connect
            // permission action; the test answers with the granted set.
            val request = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals("androidx.health.ACTION_REQUEST_PERMISSIONS", request.action)
            val result = Intent().putExtra(PermissionController.EXTRA_PERMISSIONS, granted)
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result)
            idle()
            // granted is true for a non-empty set and false for an empty one.
            assertEquals(granted.isNotEmpty(), resolved(id).getBoolean("granted"))
        }
    }

    @Test
    fun getHeartRateSamplesReadsTheWindow() {
        // Ten minutes ago, so the window up to now takes the record at t0 plus six minutes but not
        // the one at t0 plus an hour.
        val t0 = System.currentTimeMillis() - 600_000
        runBlocking {
            HealthConnectClient.getOrCreate(app).insertRecords(listOf(
                record(t0 - 3_600_000, 50), record(t0, 60, 61, 62), record(t0 + 120_000, 70, 71),
                record(t0 + 360_000, 80), record(t0 + 3_600_000, 90)
            ))
        }
        // Window t0 to t0+5 min: the records at t0 and t0+2 min give 60, 61, 62, 70, 71 in time
        // order. The records an hour either side and the one at t0+6 min fall outside.
        val bounded = call("GymBroHealth", "getHeartRateSamples", """{"startTime":$t0,"endTime":${t0 + 300_000}}""")
        await(bounded)
        val samples = resolved(bounded).getJSONArray("samples")
        assertEquals(listOf(60L, 61L, 62L, 70L, 71L), (0 until samples.length()).map { samples.getJSONObject(it).getLong("bpm") })
        // The second sample of the t0 record is one second after t0.
        assertEquals(t0 + 1000, samples.getJSONObject(1).getLong("time"))

        val toNow = call("GymBroHealth", "getHeartRateSamples", """{"startTime":$t0}""")
        await(toNow)
        assertEquals(6, resolved(toNow).getJSONArray("samples").length())

        // A window of more records than one page (1000) comes back whole.
        val t1 = t0 - 30 * 86_400_000L
        // 1001 one-minute records, placed 30 days back so they miss the earlier windows.
        runBlocking { HealthConnectClient.getOrCreate(app).insertRecords((0 until 1001).map { record(t1 + it * 60_000L, 100) }) }
        val paged = call("GymBroHealth", "getHeartRateSamples", """{"startTime":$t1,"endTime":${t1 + 1001 * 60_000L}}""")
        await(paged)
        assertEquals(1001, resolved(paged).getJSONArray("samples").length())

        assertEquals("startTime is required", rejection(call("GymBroHealth", "getHeartRateSamples")))
    }
}
