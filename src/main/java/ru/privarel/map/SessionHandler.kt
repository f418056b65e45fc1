/*
 * Renders each session snapshot and rebinds the owner when a non-null user id differs from the
 * bound one.
 */
package ru.privarel.map

import ru.privarel.map.session.SessionSnapshot

internal class SessionHandler(
    private val activity: MainActivity
) {
    operator fun invoke(snapshot: SessionSnapshot) {
        activity.renderSession(snapshot)
        val userId = snapshot.user?.id
        if (userId != null && userId != activity.boundOwnerUserId) {
            activity.bindOwner(userId)
        }
        // A null user clears the owner only while no track is active; otherwise the current
        // binding stays.
        if (userId == null && activity.activeTrack == null) {
            activity.bindOwner(null)
        }
    }
}
