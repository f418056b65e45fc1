/*
 * Makes a track the active one: stores and renders it, sends a restore command once per client id,
 * and restarts the observer that streams its points to internal web pages.
 */
package ru.privarel.map

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import androidx.lifecycle.lifecycleScope

import ru.privarel.map.data.TrackEntity
import ru.privarel.map.recording.TrackRecordingService
import ru.privarel.map.web.WebTrackBridge

internal class TrackBindingHandler(
    private val activity: MainActivity,
    private val ownerUserId: Long?
) {
    operator fun invoke(track: TrackEntity?) {
        activity.activeTrack = track
        activity.renderActiveTrack(track)
        // A re-emitted track with the same client id skips restore; a null track clears the id so
        // the next track restores.
        if (track != null && activity.ensuredServiceClientId != track.clientId) {
            activity.ensuredServiceClientId = track.clientId
            activity.sendRecordingCommand(TrackRecordingService.ACTION_RESTORE, track)
        } else if (track == null) {
            activity.ensuredServiceClientId = null
        }
        // An earlier track's observer is cancelled even when the new track is null.
        activity.pointObserverJob?.cancel()
        if (track != null) {
            activity.pointObserverJob = activity.lifecycleScope.launch {
                activity.app.repository.observePoints(ownerUserId ?: track.ownerUserId, track.clientId).collectLatest { points ->
                    if (points.isNotEmpty() && UrlPolicy.classify(activity.webView.url.orEmpty()) == UrlPolicy.Destination.INTERNAL) {
                        WebTrackBridge.render(activity.webView, track, points)
                    }
                }
            }
        }
    }
}
