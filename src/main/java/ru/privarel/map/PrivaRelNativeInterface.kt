/*
 * Most bridge methods hop to the UI thread and call the matching MainActivity method; isRecording
 * and recDebugEvent run directly on the calling JavaScript thread, and authChanged logs there
 * before hopping.
 */
package ru.privarel.map

import android.webkit.JavascriptInterface
import ru.privarel.map.cache.OfflineMapSource

/**
 * window.PrivaRelNative for the page scripts. Calls arrive on the WebView's JavaScript thread and
 * are handed to the main thread; isRecording answers at once.
 */
internal class PrivaRelNativeInterface(private val activity: MainActivity) {
    @JavascriptInterface
    fun authChanged(
        source: String,
        authState: String,
        defined: Boolean,
        userExists: Boolean,
        userIdExists: Boolean,
        id: String,
        username: String,
        role: String,
    ) {
        // Only whether role is non-empty goes into the log, not the role value itself.
        NativeAuthDebug.log(
            "page auth source=$source state=$authState defined=$defined user_exists=$userExists " +
                "user_id_exists=$userIdExists role_exists=${role.isNotEmpty()}",
        )
        // Whatever state the page reports, the activity rereads its session on the UI thread.
        activity.runOnUiThread { activity.refreshSession() }
    }

    @JavascriptInterface
    fun isRecording(): Boolean = activity.isRecording()

    @JavascriptInterface
    fun logoutBlocked() = activity.runOnUiThread { activity.toast(R.string.logout_blocked) }

    @JavascriptInterface
    fun logoutStarted() = activity.runOnUiThread { activity.logoutStarted() }

    @JavascriptInterface
    fun recDebugEvent(event: String) = RecDebug.log(event)

    @JavascriptInterface
    fun startTrack() = activity.runOnUiThread { activity.requestStartTrack() }

    @JavascriptInterface
    fun stopTrack() = activity.runOnUiThread { activity.confirmFinish() }

    @JavascriptInterface
    fun openMapCacheSettings() = activity.runOnUiThread { activity.showMapCacheSettings(null) }

    @JavascriptInterface
    fun openMapCacheSettingsForLayer(source: String) = activity.runOnUiThread {
        // An id that matches no OfflineMapSource entry gives null, which opens the same settings
        // as openMapCacheSettings.
        activity.showMapCacheSettings(OfflineMapSource.entries.firstOrNull { it.id == source })
    }

    @JavascriptInterface
    fun captureExistingLogin(username: String, password: String) = activity.runOnUiThread {
        // The password arrives from JavaScript as a String and is turned into a CharArray before
        // it reaches the activity.
        activity.captureExistingLogin(username, password.toCharArray())
    }
}
