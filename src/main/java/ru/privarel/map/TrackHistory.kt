/*
 * Builds the track list and per-track dialogs on top of MainActivity: showMyTracks loads the bound
 * owner's tracks in the lifecycle scope, labels each one with trackLabel, and picking one opens
 * its action list. The actions draw the track's points in the WebView, queue a sync, or confirm
 * and then run a deletion, and every database read happens in a coroutine tied to the activity's
 * lifecycle.
 */
package ru.privarel.map

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import ru.privarel.map.data.RecordingState
import ru.privarel.map.data.SyncState
import ru.privarel.map.data.TrackEntity
import ru.privarel.map.web.WebTrackBridge

/** my_tracks: the bound owner's tracks, each with its actions. */
internal fun MainActivity.showMyTracks() {
    // Without a bound owner nothing is loaded; a login-required toast is shown instead.
    val owner = boundOwnerUserId ?: return toast(R.string.login_required)
    lifecycleScope.launch {
        val tracks = app.repository.listTracks(owner)
        val builder = AlertDialog.Builder(this@showMyTracks).setTitle(R.string.my_tracks)
        if (tracks.isEmpty()) {
            builder.setMessage(R.string.no_tracks)
        } else {
            // The click index maps back into the same tracks list the labels came from, so both
            // must stay in the same order.
            builder.setItems(tracks.map(::trackLabel).toTypedArray()) { _, index -> showTrackActions(tracks[index]) }
        }
        builder.setNegativeButton(R.string.cancel, null).show()
    }
}

internal fun trackLabel(track: TrackEntity): String {
    // Date and time in the default locale's short style.
    val started = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(track.startedAtEpochMs))
    val sync = when (track.syncState) {
        SyncState.SYNCED -> "синхронизирован"
        SyncState.SYNC_PENDING -> "ждёт отправки"
        SyncState.SYNC_ERROR -> "ошибка синхронизации"
        else -> "только на устройстве"
    }
    // Name on the first line, then start time, distance and sync state; for example 1500 m prints
    // as 1.50 km, with the locale's decimal mark.
    return String.format(Locale.getDefault(), "%s\n%s · %.2f км · %s", track.name, started, track.distanceMeters / 1000.0, sync)
}

private fun MainActivity.showTrackActions(track: TrackEntity) {
    // markForDeletion refuses an active track, so deletion is offered for finished ones only.
    val actions = listOfNotNull(
        R.string.show_on_map,
        R.string.sync_now,
        R.string.delete_track.takeIf { track.recordingState == RecordingState.FINISHED },
    )
    AlertDialog.Builder(this)
        .setTitle(track.name)
        .setItems(actions.map(::getString).toTypedArray()) { _, index ->
            when (actions[index]) {
                R.string.show_on_map -> lifecycleScope.launch {
                    // Points are read by the track's own owner and client id, then handed with the
                    // track to the WebView renderer.
                    WebTrackBridge.render(webView, track, app.repository.listPoints(track.ownerUserId, track.clientId))
                }
                R.string.sync_now -> enqueueSync()
                else -> confirmDeleteTrack(track)
            }
        }
        .show()
}

private fun MainActivity.confirmDeleteTrack(track: TrackEntity) {
    AlertDialog.Builder(this)
        .setTitle(R.string.delete_track_title)
        .setMessage(R.string.delete_track_message)
        .setPositiveButton(R.string.delete_track) { _, _ -> lifecycleScope.launch { DeleteTrackAction(this@confirmDeleteTrack, track)() } }
        .setNegativeButton(R.string.cancel, null)
        .show()
}
