/*
 * Runs BroadcastPollReceiver against a local HTTP server. The server replies with the served
 * string, read at request time, so a test can change it between polls. Launching MainActivity in
 * BridgeTest leaves exactly one poll alarm. firePoll cancels and sends that alarm, then waits on
 * real time for the receiver's background thread to set the next one.
 */
package fit.igymbro.app

import android.app.AlarmManager
import android.app.NotificationManager
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class BroadcastPollReceiverTest : BridgeTest() {
    /** What the stand-in backend at the configured address serves. */
    private var served = "[]"
    private lateinit var server: HttpServer

    @Before
    fun startServer() {
        // Backlog 0 leaves the queue length to the system default.
        server = HttpServer.create(InetSocketAddress("localhost", 8765), 0)
        server.createContext("/broadcasts.json") { exchange ->
            val body = served.toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    @After
    fun stopServer() = server.stop(0)

    private fun broadcast(id: Int) = JSONObject().put("id", id).put("title", "Title $id").put("body", "Body $id")

    /** Fires the one alarm that is set, and waits until the poll has set the next. */
    private fun firePoll() {
        val alarmManager = app.getSystemService(AlarmManager::class.java)
        // single fails if scheduling ever added a second alarm instead of replacing the first.
        val alarm = shadowOf(alarmManager).scheduledAlarms.single()
        // Cancelling first empties the list, so the loop below can see the poll's own
        // rescheduling.
        alarmManager.cancel(alarm.operation)
        alarm.operation!!.send()
        val deadline = System.currentTimeMillis() + 10_000
        while (shadowOf(alarmManager).scheduledAlarms.isEmpty() && System.currentTimeMillis() < deadline) {
            idle()
            Thread.sleep(10)
        }
        assertEquals(1, shadowOf(alarmManager).scheduledAlarms.size)
    }

    /**
     * android.title and android.text are the keys under which a notification keeps its title and
     * text.
     */
    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getString("android.title") + ": " + it.extras.getString("android.text") }

    @Test
    fun pollShowsEachNewBroadcastOnce() {
        served = JSONArray().put(broadcast(1)).put(broadcast(2)).toString()
        firePoll()
        assertEquals(setOf("Title 1: Body 1", "Title 2: Body 2"), notifications().toSet())

        served = JSONArray().put(broadcast(1)).put(broadcast(2)).put(broadcast(3)).toString()
        firePoll()
        assertEquals(3, notifications().size)
        assertEquals("Title 3: Body 3", notifications().first { it.startsWith("Title 3") })
    }

    @Test
    fun pollWithNothingNewOrNoServerShowsNothingAndSchedulesNext() {
        served = JSONArray().put(broadcast(1)).toString()
        firePoll()
        firePoll()
        assertEquals(1, notifications().size)

        // Neither an unparsable body nor a stopped server shows anything, yet firePoll's final
        // assertion proves each poll still set the next alarm.
        served = "not json"
        firePoll()
        server.stop(0)
        firePoll()
        assertEquals(1, notifications().size)
    }
}
