/*
 * Fetches a JSON array of broadcasts from the url in the BroadcastPoll plugin configuration and
 * shows each one whose id exceeds the id kept in shared preferences. It then stores the highest id
 * seen. onReceive runs the poll on its own thread and always calls scheduleNext at the end, so the
 * alarm chain goes on after any failure.
 */
package fit.igymbro.app

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.util.Log

import androidx.core.app.NotificationCompat

import com.getcapacitor.CapConfig

import org.json.JSONArray

import java.net.URL

/**
 * Polls the backend for broadcasts on an alarm. Each broadcast newer than the last one shown
 * becomes a notification; every poll, failed or not, schedules the next.
 */
class BroadcastPollReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // The network request may not run on the main thread.
        val pending = goAsync()
        Thread {
            try {
                poll(context)
            } catch (e: Exception) {
                Log.w("BroadcastPoll", "Poll failed", e)
            } finally {
                scheduleNext(context)
                pending.finish()
            }
        }.start()
    }

    private fun poll(context: Context) {
        val url = CapConfig.loadDefault(context).getPluginConfiguration("BroadcastPoll").getString("url")
        // readText blocks until the whole body arrives. An unreachable server, or a body that is
        // not a JSON array, throws here; the catch in onReceive then leaves the stored id
        // untouched.
        val broadcasts = JSONArray(URL(url).readText())

        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Long.MIN_VALUE as the default means the first poll on a device shows every broadcast
        // served.
        val lastShownId = prefs.getLong(KEY_LAST_ID, Long.MIN_VALUE)
        var highestId = lastShownId

        val manager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Broadcasts", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "News and announcements from GymBro"
            }
        )
        // Order in the array does not matter: with 2 stored and [1, 2, 3] served, only 3 is shown
        // and 3 is stored.
        for (i in 0 until broadcasts.length()) {
            val broadcast = broadcasts.getJSONObject(i)
            val id = broadcast.getLong("id")
            if (id <= lastShownId) continue
            val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_broadcast)
                .setContentTitle(broadcast.getString("title"))
                .setContentText(broadcast.getString("body"))
                .build()
            manager.notify(id.toInt(), notification)
            highestId = maxOf(highestId, id)
        }
        // Written once, after the loop, so an entry that throws partway leaves the stored id as it
        // was.
        prefs.edit().putLong(KEY_LAST_ID, highestId).apply()
    }

    companion object {
        const val CHANNEL_ID = "gymbro_broadcast_channel"
        private const val PREFS_NAME = "broadcast_poll"
        private const val KEY_LAST_ID = "last_shown_id"
        private const val POLL_INTERVAL_MS = 15 * 60 * 1000L

        /**
         * One inexact alarm fires this receiver 15 minutes from now; the same PendingIntent makes
         * a new call replace the alarm already set.
         */
        @JvmStatic
        fun scheduleNext(context: Context) {
            val intent = Intent(context, BroadcastPollReceiver::class.java)
            val pendingIntent = PendingIntent.getBroadcast(
                context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            // ELAPSED_REALTIME is not a wakeup type, so on a sleeping device the alarm waits until
            // the device wakes.
            context.getSystemService(AlarmManager::class.java).set(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + POLL_INTERVAL_MS,
                pendingIntent
            )
        }
    }
}
