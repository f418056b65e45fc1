/*
 * Immutable session view; track recording counts as available whenever a user is present,
 * regardless of server reachability.
 */
package ru.privarel.map.session

import ru.privarel.map.network.ServerUser

internal data class SessionSnapshot(
    val user: ServerUser?,
    val checking: Boolean = false,
    val transientError: String? = null,
    val serverAvailable: Boolean? = null,
) {
    val trackRecordingAvailable: Boolean
        get() = user != null
}
