/*
 * Base for the Robolectric tests that drive MainActivity's bridge. launch builds a fresh activity
 * and a LocationTrackingService before every test. call posts a message into the web view's bridge
 * interface and drains the loopers, while the recording web view shadow keeps every script the
 * bridge evaluates. messages, resolved and rejection read answers back from those scripts by
 * callback id, and await covers answers made on other threads or by delayed tasks. Permission
 * prompts, service intents and GPS fixes are fed in by hand, each followed by idle.
 */
package fit.igymbro.app

import android.content.pm.PackageInfo
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.webkit.ValueCallback
import android.webkit.WebView
import com.getcapacitor.MessageHandler
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView

/** Launches MainActivity and calls its plugins through the bridge, as the web side does. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowServiceWorkerController::class, BridgeTest.RecordingShadowWebView::class])
abstract class BridgeTest {
    lateinit var activity: MainActivity
    /**
     * JUnit makes a new instance for each test, so callback ids restart at 1 in every test.
     */
    private var nextCallbackId = 0

    val app get() = RuntimeEnvironment.getApplication()
    val webView get() = activity.bridge.webView
    val locationManager get() = app.getSystemService(LocationManager::class.java)
    lateinit var trackingService: LocationTrackingService

    @Before
    fun launch() {
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "130.0.0.0" })
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // GpsFilterEngine is one shared object, so a callback left by an earlier test would still
        // fire.
        GpsFilterEngine.onFix = null
        // Only created, never started: deliverServiceIntents passes each start intent to this
        // instance.
        trackingService = Robolectric.buildService(LocationTrackingService::class.java).create().get()
    }

    /** Sends a plugin call and returns its callback id. */
    fun call(plugin: String, method: String, options: String = "{}"): String {
        val id = (++nextCallbackId).toString()
        // The bridge registers its message handler on the web view under this name, and the shadow
        // keeps what was registered.
        val handler = shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler
        // options is pasted in as raw text, so it must be a valid JSON object; plugin and method
        // are not escaped.
        handler.postMessage(
            """{"type":"message","callbackId":"$id","pluginId":"$plugin","methodName":"$method","options":$options}"""
        )
        idle()
        return id
    }

    fun idle() {
        // Plugin calls run on the CapacitorPlugins thread and often post results to the main
        // thread, so that looper is drained first. Work posted back after that needs another idle
        // or await.
        ShadowLooper.getAllLoopers().filter { it.thread.name == "CapacitorPlugins" }.forEach { shadowOf(it).idle() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Keeps every script that the bridge runs in the web view, not only the last. */
    @Implements(WebView::class)
    class RecordingShadowWebView : ShadowWebView() {
        val scripts = mutableListOf<String>()

        @Implementation
        override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
            scripts += script
            super.evaluateJavascript(script, callback)
        }
    }

    /** The messages the bridge sent to the web side for one call or listener, in order. */
    fun messages(callbackId: String) = Shadow.extract<RecordingShadowWebView>(webView).scripts
        .filter { it.startsWith("window.Capacitor.fromNative(") }
        .map { JSONObject(it.removePrefix("window.Capacitor.fromNative(").removeSuffix(")")) }
        .filter { it.getString("callbackId") == callbackId }

    fun lastMessage(callbackId: String) = messages(callbackId).lastOrNull()

    /** Waits for a message to a call or listener that comes from another thread or a delayed task. */
    fun await(callbackId: String) {
        val deadline = System.currentTimeMillis() + 20_000
        // Each pass moves the main looper clock forward one second for delayed tasks, sleeps 10 ms
        // of real time for background threads, then drains. On the 20 s timeout it returns
        // quietly, and a following resolved or rejection fails on the missing message.
        while (lastMessage(callbackId) == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            Thread.sleep(10)
            idle()
        }
    }

    /** The data a call resolved with; fails when it rejected. */
    fun resolved(callbackId: String): JSONObject {
        val message = lastMessage(callbackId)!!
        check(message.getBoolean("success")) { message.toString() }
        // A resolve without data reads as an empty object.
        return message.optJSONObject("data") ?: JSONObject()
    }

    fun rejection(callbackId: String): String {
        val message = lastMessage(callbackId)!!
        check(!message.getBoolean("success")) { message.toString() }
        return message.getJSONObject("error").getString("message")
    }

    /** Answers the permission prompt that is showing, which must ask for [permission]. */
    fun answerPermissionPrompt(permission: String, grant: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission!!
        assertTrue(request.requestedPermissions.contains(permission))
        // Granting on the application as well makes later permission checks agree with the answer.
        if (grant) shadowOf(app).grantPermissions(*request.requestedPermissions)
        // 0 and -1 are PERMISSION_GRANTED and PERMISSION_DENIED.
        val result = if (grant) 0 else -1
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
        idle()
    }

    /** Hands each intent sent to LocationTrackingService to the one service, as Android would. */
    fun deliverServiceIntents(): List<String> {
        val actions = mutableListOf<String>()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            assertEquals(LocationTrackingService::class.java.name, intent.component!!.className)
            // Start ids count from 1 in delivery order, as the system numbers them.
            trackingService.onStartCommand(intent, 0, actions.size + 1)
            actions += intent.action!!
        }
        idle()
        return actions
    }

    /** A GPS fix, as the location provider would give it. */
    fun fix(lat: Double, lng: Double, accuracy: Float) {
        // The client asks for fixes at most once a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lng
            this.accuracy = accuracy
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        idle()
    }
}
