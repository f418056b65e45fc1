/*
 * Stores the GPS-waiting flag on the activity and pushes it to the web view only on internal
 * pages. The active track is re-rendered whichever branch ran.
 */
package ru.privarel.map

import ru.privarel.map.web.WebTrackBridge

internal class GpsFixStateHandler(
    private val activity: MainActivity
) {
    operator fun invoke(waiting: Boolean) {
        activity.waitingForGps = waiting
        if (isWebViewReady()) {
            if (UrlPolicy.classify(activity.webView.url.orEmpty()) == UrlPolicy.Destination.INTERNAL) {
                WebTrackBridge.updateGpsWaiting(activity.webView, waiting)
            }
        }
        activity.renderActiveTrack(activity.activeTrack)
    }

    // The lateinit state of another class's property can't be queried with isInitialized here
    private fun isWebViewReady(): Boolean =
        try {
            // Reading an unassigned lateinit property throws, so a normal return means the web
            // view exists.
            activity.webView
            true
        } catch (e: UninitializedPropertyAccessException) {
            false
        }
}
