/*
 * Checks what launching MainActivity leaves behind: the five plugins registered, a transparent web
 * view and one poll alarm.
 */
package fit.igymbro.app

import android.app.AlarmManager
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MainActivityTest : BridgeTest() {
    @Test
    fun startRegistersPluginsMakesWebViewTransparentAndSchedulesPoll() {
        for (name in listOf("PoseTracker", "Billing", "GpsTracker", "GymBroHealth", "ShareExport")) {
            assertNotNull(name, activity.bridge.getPlugin(name))
        }
        assertEquals(Color.TRANSPARENT, shadowOf(webView).backgroundColor)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        assertEquals(1, alarms.size)
        // The alarm's PendingIntent targets BroadcastPollReceiver, so launching the activity
        // starts the polling chain.
        assertEquals(BroadcastPollReceiver::class.java.name, shadowOf(alarms[0].operation).savedIntent.component!!.className)
    }
}
