/*
 * Runs a location-typed foreground service that streams high-accuracy fused location fixes into
 * GpsFilterEngine for a tracked session. Control arrives only as start intents, and the action
 * picks a branch in onStartCommand. START posts the ongoing notification, resets the engine and
 * registers updates. PAUSE and RESUME tell the engine, remove or re-register the location callback
 * and rewrite the notification text, while STOP unregisters and ends the service. The companion
 * helpers build those intents, the channel is created in onCreate before any notification is
 * posted, and every notification shares one ID.
 */
package fit.igymbro.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

class LocationTrackingService : Service() {

    private var fusedClient: FusedLocationProviderClient? = null
    private var locationCallback: LocationCallback? = null
    
    // Tracks whether we're currently paused mid-session.
    private var isPaused = false

    /**
     * Returns null, so the service cannot be bound and is driven only through the start intents
     * below.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, as on a sticky restart, or an unknown action matches no branch, so
        // nothing is registered and the service just stays alive.
        when (intent?.action) {
            ACTION_START -> {
                // START arrives through startForegroundService, so startForeground is called
                // first, before the engine reset or the location registration.
                startForegroundWithNotification("Tracking your session")
                GpsFilterEngine.reset()
                beginLocationUpdates()
            }
            ACTION_PAUSE -> {
                isPaused = true
                GpsFilterEngine.pause()
                // Pause drops the registration but keeps the client and callback fields, so
                // resume's beginLocationUpdates can remove them again and register a fresh
                // callback.
                locationCallback?.let { fusedClient?.removeLocationUpdates(it) }
                updateNotification("Paused — tap to resume in the app")
            }
            ACTION_RESUME -> {
                isPaused = false
                GpsFilterEngine.resume()
                updateNotification("Tracking your session")
                beginLocationUpdates()
            }
            ACTION_STOP -> {
                locationCallback?.let { fusedClient?.removeLocationUpdates(it) }
                // STOP_FOREGROUND_REMOVE also takes the ongoing notification away, and stopSelf
                // then leads to onDestroy, which removes updates once more.
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, with a null
        // intent that the when above ignores.
        return START_STICKY
    }

    private fun beginLocationUpdates() {
        // A repeated start or resume first removes the callback already registered.
        locationCallback?.let { fusedClient?.removeLocationUpdates(it) }
        fusedClient = LocationServices.getFusedLocationProviderClient(this)

        // High-accuracy fixes every 2 seconds, and never faster than once a second.
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 2000L)
            .setMinUpdateIntervalMillis(1000L)
            .build()

        // A new callback object is built on every call, and later removeLocationUpdates calls find
        // it through this stored reference.
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                // When one result batches several fixes, only the newest reaches the engine, and a
                // result with no location is dropped.
                val location = result.lastLocation ?: return
                
                // Feed each fix into the shared filter engine.
                GpsFilterEngine.processFix(
                    location.latitude,
                    location.longitude,
                    location.accuracy
                )
            }
        }

        try {
            // Passing mainLooper means onLocationResult, and so GpsFilterEngine.processFix, runs
            // on the main thread.
            fusedClient?.requestLocationUpdates(
                request,
                locationCallback!!,
                mainLooper
            )
        } catch (e: SecurityException) {
            // Location permission not granted or revoked; updates are simply not started.
        }
    }

    private fun createNotificationChannel() {
        // Notification channels are required on Android 8.0+. We create
        // ours quietly at IMPORTANCE_LOW since this is an ongoing background
        // location notice, not something that needs to alert the user loudly.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Activity Tracking",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Shown while GymBro is tracking a workout in the background"
        }
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    private fun buildNotification(text: String): Notification {
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("GymBro")
            .setContentText(text)
            // Uses the generic system "my location" icon, so no custom
            // notification icon asset is needed.
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    private fun startForegroundWithNotification(text: String) {
        val notification = buildNotification(text)
        // On Android 10 and later the location foreground-service type is passed with the call,
        // and earlier versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private fun updateNotification(text: String) {
        val manager = getSystemService(NotificationManager::class.java)
        // Posting under the same NOTIFICATION_ID replaces the foreground notification in place
        // instead of adding a second one.
        manager.notify(NOTIFICATION_ID, buildNotification(text))
    }

    override fun onDestroy() {
        // Removing updates here also covers the service being destroyed without a STOP action, so
        // fixes stop reaching the engine.
        locationCallback?.let { fusedClient?.removeLocationUpdates(it) }
        super.onDestroy()
    }

    companion object {
        const val CHANNEL_ID = "gymbro_tracking_channel"
        const val NOTIFICATION_ID = 4471

        const val ACTION_START = "fit.igymbro.app.action.START_TRACKING"
        const val ACTION_PAUSE = "fit.igymbro.app.action.PAUSE_TRACKING"
        const val ACTION_RESUME = "fit.igymbro.app.action.RESUME_TRACKING"
        const val ACTION_STOP = "fit.igymbro.app.action.STOP_TRACKING"

        fun start(context: Context) {
            val intent = Intent(context, LocationTrackingService::class.java)
                .setAction(ACTION_START)
            // Only start uses startForegroundService, which is why the START branch must call
            // startForeground, while pause, resume and stop use plain startService.
            context.startForegroundService(intent)
        }

        fun pause(context: Context) {
            context.startService(Intent(context, LocationTrackingService::class.java).setAction(ACTION_PAUSE))
        }

        fun resume(context: Context) {
            context.startService(Intent(context, LocationTrackingService::class.java).setAction(ACTION_RESUME))
        }

        fun stop(context: Context) {
            context.startService(Intent(context, LocationTrackingService::class.java).setAction(ACTION_STOP))
        }
    }
}
