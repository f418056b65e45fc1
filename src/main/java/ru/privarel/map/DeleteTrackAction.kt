/*
 * Marks one track for deletion by its owner and client ids, then asks the activity to enqueue a
 * sync.
 */
package ru.privarel.map

import ru.privarel.map.data.TrackEntity

internal class DeleteTrackAction(
    private val activity: MainActivity,
    private val track: TrackEntity
) {
    suspend operator fun invoke() {
        activity.app.repository.markForDeletion(track.ownerUserId, track.clientId)
        activity.enqueueSync()
    }
}
