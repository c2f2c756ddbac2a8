package fit.igymbro.app

import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView

/** Launches MainActivity and calls its plugins through the bridge, as the web side does. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowServiceWorkerController::class])
abstract class BridgeTest {
    lateinit var activity: MainActivity
    private var nextCallbackId = 0

    val app get() = RuntimeEnvironment.getApplication()
    val webView get() = activity.bridge.webView

    @Before
    fun launch() {
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "130.0.0.0" })
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Sends a plugin call and returns its callback id. */
    fun call(plugin: String, method: String, options: String = "{}"): String {
        val id = (++nextCallbackId).toString()
        val handler = shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler
        handler.postMessage(
            """{"type":"message","callbackId":"$id","pluginId":"$plugin","methodName":"$method","options":$options}"""
        )
        idle()
        return id
    }

    fun idle() {
        ShadowLooper.getAllLoopers().filter { it.thread.name == "CapacitorPlugins" }.forEach { shadowOf(it).idle() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The last message the bridge sent to the web side, or null when it belongs to another call. */
    fun lastMessage(callbackId: String): JSONObject? {
        val js = shadowOf(webView).lastEvaluatedJavascript ?: return null
        val message = JSONObject(js.removePrefix("window.Capacitor.fromNative(").removeSuffix(")"))
        return message.takeIf { it.getString("callbackId") == callbackId }
    }

    /** The data a call resolved with; fails when it rejected. */
    fun resolved(callbackId: String): JSONObject {
        val message = lastMessage(callbackId)!!
        check(message.getBoolean("success")) { message.toString() }
        return message.optJSONObject("data") ?: JSONObject()
    }

    fun rejection(callbackId: String): String {
        val message = lastMessage(callbackId)!!
        check(!message.getBoolean("success")) { message.toString() }
        return message.getJSONObject("error").getString("message")
    }

    /** Answers the permission prompt that is showing. */
    fun answerPermissionPrompt(grant: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission!!
        if (grant) shadowOf(app).grantPermissions(*request.requestedPermissions)
        val result = if (grant) 0 else -1
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
        idle()
    }

    fun nextStartedService(): Intent? = shadowOf(app).nextStartedService
}
