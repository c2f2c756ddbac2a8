/*
 * Calls GpsFilterEngine directly, without the bridge. reset clears the engine before each test,
 * and onFix collects the distance and pace of every fix it passes on. tearDown clears onFix
 * because the engine is shared by all tests in the process.
 */
package fit.igymbro.app

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class GpsFilterEngineTest {
    /** Distance and pace of each fix the engine passed on. */
    private val fixes = mutableListOf<Pair<Double, Double?>>()

    @Before
    fun setUp() {
        GpsFilterEngine.reset()
        GpsFilterEngine.onFix = { _, _, distanceKm, pace -> fixes += distanceKm to pace }
    }

    @After
    fun tearDown() {
        GpsFilterEngine.onFix = null
    }

    @Test
    fun accuracyGateDropsFixesWorseThan30Metres() {
        // The gate is inclusive: 30.5 m is dropped with no anchor set, and 30 m passes as the
        // first fix with distance 0 and no pace.
        GpsFilterEngine.processFix(51.5, -0.1, 30.5f)
        assertTrue(fixes.isEmpty())
        assertNull(GpsFilterEngine.lastLat)
        GpsFilterEngine.processFix(51.5, -0.1, 30f)
        assertEquals(listOf(0.0 to null), fixes)
    }

    @Test
    fun noiseFloorKeepsAnchorAndHasSixMetreMinimum() {
        GpsFilterEngine.processFix(51.5, -0.1, 20f)
        // 11.1 m is under the 12 m floor of a 20 m fix: dropped, and the anchor stays.
        GpsFilterEngine.processFix(51.5001, -0.1, 20f)
        assertEquals(1, fixes.size)
        assertEquals(51.5, GpsFilterEngine.lastLat!!, 0.0)
        // 22.2 m from the anchor is counted in one step.
        GpsFilterEngine.processFix(51.5002, -0.1, 20f)
        assertEquals(0.022239, GpsFilterEngine.distanceKm, 1e-6)
        // A 5 m fix has a 6 m floor, not 3 m: 5.6 m is dropped, 7.8 m is counted.
        GpsFilterEngine.processFix(51.50025, -0.1, 5f)
        assertEquals(2, fixes.size)
        GpsFilterEngine.processFix(51.50027, -0.1, 5f)
        assertEquals(0.030022, fixes.last().first, 1e-6)
        // Only counted fixes enter the route; the two dropped ones do not.
        assertEquals(listOf(51.5, 51.5002, 51.50027), GpsFilterEngine.routePoints.map { it.first })
    }

    @Test
    fun paceIsMinutesSinceResetPerKilometre() {
        GpsFilterEngine.processFix(0.0, 0.0, 5f)
        Thread.sleep(50)
        val before = System.currentTimeMillis()
        // 0.01 degree of longitude on the equator is 1.11195 km. Pace times distance times 60000
        // gives back the milliseconds since startTimeMs, which must lie between the readings taken
        // around the call.
        GpsFilterEngine.processFix(0.0, 0.01, 5f)
        val after = System.currentTimeMillis()
        val (distanceKm, pace) = fixes.last()
        assertEquals(1.11195, distanceKm, 1e-5)
        val elapsedMs = Math.round(pace!! * distanceKm * 60000)
        assertTrue("$elapsedMs", elapsedMs in (before - GpsFilterEngine.startTimeMs)..(after - GpsFilterEngine.startTimeMs))
    }
}
