/*
 * Holds one track's summary figures and sync bookkeeping as an immutable data class, identified by
 * its owner and a client id, with a server id that may be absent.
 */
package ru.privarel.map.data

/**
 * A new track defaults to recording and local-only, with lastSyncedSequence at -1 and its active
 * segment starting at startedAtEpochMs, since a default may read an earlier parameter.
 */
data class TrackEntity(
    val ownerUserId: Long,
    val clientId: String,
    val serverId: Long? = null,
    val name: String,
    val comment: String = "",
    val startedAtEpochMs: Long,
    val endedAtEpochMs: Long? = null,
    val distanceMeters: Double = 0.0,
    val durationSeconds: Long = 0L,
    val averageSpeed: Double = 0.0,
    val maxSpeed: Double = 0.0,
    val pointsCount: Int = 0,
    val recordingState: String = RecordingState.RECORDING,
    val syncState: String = SyncState.LOCAL_ONLY,
    val pendingDelete: Boolean = false,
    val lastSyncedSequence: Int = -1,
    val activeSegmentStartedAtMs: Long? = startedAtEpochMs,
    val accumulatedActiveMs: Long = 0L,
    val syncError: String? = null,
    val serverUpdatedAtEpochMs: Long? = null,
)
