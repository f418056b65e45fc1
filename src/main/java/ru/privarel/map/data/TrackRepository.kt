/*
 * Stores each user's GPS tracks in Room through one DAO, runs their recording lifecycle and keeps
 * them in step with a remote track API. A track moves from RECORDING to PAUSED and back, then to
 * FINISHED. Active time is the sum of accumulatedActiveMs and the open segment measured from
 * activeSegmentStartedAtMs. Every local change sets syncState to LOCAL_ONLY or SYNC_PENDING,
 * depending on whether a serverId exists. synchronize first pushes each sync candidate through
 * syncOne, then downloadAll merges server tracks and points, skipping local tracks that still have
 * unsynced changes.
 */
package ru.privarel.map.data

import android.location.Location
import androidx.room.withTransaction
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import ru.privarel.map.SyncDebug
import ru.privarel.map.TrackDebug
import ru.privarel.map.network.ApiHttpException
import ru.privarel.map.network.ServerTrack
import ru.privarel.map.network.ServerTrackPoint
import ru.privarel.map.network.TrackRemote

/**
 * Wraps the database so that several methods can run their reads and writes inside one Room
 * transaction.
 */
class TrackRepository(private val database: AppDatabase) {
    private val dao = database.trackDao()

    fun observeActiveTrack(ownerUserId: Long): Flow<TrackEntity?> = dao.observeActiveTrack(ownerUserId)

    fun observePoints(ownerUserId: Long, clientId: String): Flow<List<TrackPointEntity>> =
        dao.observePoints(ownerUserId, clientId)

    suspend fun getActiveTrack(ownerUserId: Long): TrackEntity? = dao.getActiveTrack(ownerUserId)

    suspend fun getTrack(ownerUserId: Long, clientId: String): TrackEntity? = dao.getTrack(ownerUserId, clientId)

    suspend fun listTracks(ownerUserId: Long): List<TrackEntity> = dao.listVisibleTracks(ownerUserId)

    suspend fun listPoints(ownerUserId: Long, clientId: String): List<TrackPointEntity> =
        dao.listPoints(ownerUserId, clientId)

    /**
     * Only counts and logs pending work and uploads nothing; the summary holds the number of
     * candidate tracks and the sum of their not-yet-uploaded points.
     */
    suspend fun queueFinishedTracksForSync(ownerUserId: Long): SyncQueueSummary {
        val newlyPending = dao.markFinishedTracksSyncPending(ownerUserId)
        val candidates = dao.listSyncCandidates(ownerUserId)
        val pendingPoints = candidates.sumOf { track -> dao.pendingPointCount(ownerUserId, track.clientId) }
        SyncDebug.log(
            "queue local_tracks=${candidates.size} local_points=$pendingPoints newly_pending=$newlyPending"
        )
        return SyncQueueSummary(candidates.size, pendingPoints)
    }

    suspend fun createTrack(ownerUserId: Long, name: String, nowMs: Long = System.currentTimeMillis()): TrackEntity {
        // Allows at most one active track per owner; a second call throws IllegalStateException
        // before anything is inserted.
        check(dao.getActiveTrack(ownerUserId) == null) { "A track is already active" }
        // The name is trimmed and cut to 255 characters, and a blank name falls back to a fixed
        // default; the first active segment starts at nowMs.
        val track = TrackEntity(
            ownerUserId = ownerUserId,
            clientId = UUID.randomUUID().toString(),
            name = name.trim().take(255).ifBlank { "GPS-трек" },
            startedAtEpochMs = nowMs,
            activeSegmentStartedAtMs = nowMs
        )
        dao.insertTrack(track)
        return track
    }

    suspend fun pause(ownerUserId: Long, clientId: String, nowMs: Long = System.currentTimeMillis()) {
        // The read-check-update runs in one transaction so that a point appended at the same time
        // cannot interleave with the state change.
        database.withTransaction {
            val track = dao.getTrack(ownerUserId, clientId) ?: return@withTransaction
            if (track.recordingState != RecordingState.RECORDING) return@withTransaction
            // Closes the open segment into the accumulator, for example 60_000 accumulated plus
            // (1_030_000 − 1_000_000) gives 90_000 ms and durationSeconds 90. A null segment start
            // or a clock that went backwards adds 0.
            val elapsed = track.accumulatedActiveMs + nowMs.minus(track.activeSegmentStartedAtMs ?: nowMs).coerceAtLeast(0)
            dao.updateTrack(
                track.copy(
                    recordingState = RecordingState.PAUSED,
                    activeSegmentStartedAtMs = null,
                    accumulatedActiveMs = elapsed,
                    durationSeconds = elapsed / 1_000,
                    syncState = pendingState(track),
                    syncError = null
                )
            )
        }
    }

    suspend fun resume(ownerUserId: Long, clientId: String, nowMs: Long = System.currentTimeMillis()) {
        database.withTransaction {
            val track = dao.getTrack(ownerUserId, clientId) ?: return@withTransaction
            // Only a PAUSED track resumes; accumulatedActiveMs is kept and a new segment opens at
            // nowMs.
            if (track.recordingState != RecordingState.PAUSED) return@withTransaction
            dao.updateTrack(
                track.copy(
                    recordingState = RecordingState.RECORDING,
                    activeSegmentStartedAtMs = nowMs,
                    syncState = pendingState(track),
                    syncError = null
                )
            )
        }
    }

    suspend fun finish(ownerUserId: Long, clientId: String, nowMs: Long = System.currentTimeMillis()) {
        database.withTransaction {
            val track = dao.getTrack(ownerUserId, clientId) ?: return@withTransaction
            // Calling finish twice is harmless because a track that is already FINISHED is left
            // alone.
            if (track.recordingState == RecordingState.FINISHED) return@withTransaction
            // A paused track has no open segment, so only a RECORDING track adds time up to nowMs.
            val active = if (track.recordingState == RecordingState.RECORDING) {
                nowMs.minus(track.activeSegmentStartedAtMs ?: nowMs).coerceAtLeast(0)
            } else {
                0L
            }
            val elapsed = track.accumulatedActiveMs + active
            dao.updateTrack(
                track.copy(
                    recordingState = RecordingState.FINISHED,
                    endedAtEpochMs = nowMs,
                    activeSegmentStartedAtMs = null,
                    accumulatedActiveMs = elapsed,
                    durationSeconds = elapsed / 1_000,
                    averageSpeed = averageSpeed(track.distanceMeters, elapsed / 1_000),
                    syncState = pendingState(track),
                    syncError = null
                )
            )
        }
    }

    /**
     * Returns true only when the point was stored and the track totals were updated, all inside
     * one transaction.
     */
    suspend fun appendLocation(ownerUserId: Long, clientId: String, location: Location): Boolean =
        database.withTransaction {
            val track = dao.getTrack(ownerUserId, clientId) ?: return@withTransaction false
            // Points are dropped for paused, finished or delete-pending tracks.
            if (track.recordingState != RecordingState.RECORDING || track.pendingDelete) return@withTransaction false
            // Sequence numbers go up by one per stored point, starting at 0 for an empty track.
            val sequence = (dao.getLastSequence(ownerUserId, clientId) ?: -1) + 1
            // A fix with no positive timestamp is stamped with the wall clock instead.
            val recordedAt = if (location.time > 0) location.time else System.currentTimeMillis()
            // Optional fields stay null when the fix lacks them, and a negative speed counts as
            // missing.
            val point = TrackPointEntity(
                ownerUserId = ownerUserId,
                trackClientId = clientId,
                sequenceNumber = sequence,
                latitude = location.latitude,
                longitude = location.longitude,
                altitude = if (location.hasAltitude()) location.altitude else null,
                accuracy = if (location.hasAccuracy()) location.accuracy.toDouble() else null,
                speed = if (location.hasSpeed() && location.speed >= 0f) location.speed.toDouble() else null,
                recordedAtEpochMs = recordedAt
            )
            // The classifier sees the whole stored track plus the new point and only the last
            // result is used, so every call reads all of the track's points.
            val existingPoints = dao.listPoints(ownerUserId, clientId)
            val analyzedPoint = TrackQualityClassifier
                .classify(existingPoints + point)
                .last()
            val quality = analyzedPoint.quality
            val distance = analyzedPoint.distanceFromPreviousMeters
            // Only drawable points add distance, and a null distance counts as 0.
            val retainedDistance = if (analyzedPoint.drawable) distance ?: 0.0 else 0.0
            // Non-GOOD decisions are logged with their inputs, but the point is still stored
            // below.
            if (quality != TrackPointQuality.GOOD) {
                TrackDebug.log(
                    "GPS quality sequence=$sequence " +
                        "accuracy=${point.accuracy} " +
                        "delta_time=${analyzedPoint.deltaTimeSeconds} " +
                        "distance_from_previous=${analyzedPoint.distanceFromPreviousMeters} " +
                        "calculated_speed=${analyzedPoint.calculatedSpeedMps} " +
                        "decision=$quality"
                )
            }
            val inserted = dao.insertPoint(point)
            // A -1 row id means the insert did not happen, so the track totals stay unchanged and
            // false is returned.
            if (inserted == -1L) return@withTransaction false
            // Active time is measured up to the point's own timestamp, not to the current time.
            val active = track.accumulatedActiveMs +
                recordedAt.minus(track.activeSegmentStartedAtMs ?: recordedAt).coerceAtLeast(0)
            // maxOf stops the duration from going down when a point carries an older timestamp
            // than earlier ones.
            val duration = maxOf(track.durationSeconds, active / 1_000)
            val updatedDistance = track.distanceMeters + retainedDistance
            dao.updateTrack(
                track.copy(
                    distanceMeters = updatedDistance,
                    durationSeconds = duration,
                    averageSpeed = averageSpeed(updatedDistance, duration),
                    maxSpeed = maxOf(track.maxSpeed, if (analyzedPoint.drawable) analyzedPoint.calculatedSpeedMps
                        ?: point.speed ?: 0.0 else 0.0),
                    pointsCount = track.pointsCount + 1,
                    syncState = pendingState(track),
                    syncError = null
                )
            )
            TrackDebug.log(
                "Room point inserted sequence=$sequence " +
                    "room_count=${track.pointsCount + 1} " +
                    "recorded_at=$recordedAt"
            )
            true
        }

    /**
     * Only finished tracks can be deleted. A track that never reached the server is removed at
     * once, while a server-backed one is flagged for syncOne to delete remotely.
     */
    suspend fun markForDeletion(ownerUserId: Long, clientId: String) {
        val track = dao.getTrack(ownerUserId, clientId) ?: return
        check(track.recordingState == RecordingState.FINISHED) { "Finish the active track first" }
        if (track.serverId == null) {
            dao.deleteTrack(ownerUserId, clientId)
        } else {
            dao.updateTrack(
                track.copy(
                    syncState = SyncState.SYNC_PENDING,
                    pendingDelete = true,
                    syncError = null
                )
            )
        }
    }

    /**
     * Uploads every candidate in turn, then downloads. An exception that is rethrown stops both
     * the remaining uploads and the download.
     */
    suspend fun synchronize(ownerUserId: Long, api: TrackRemote) {
        val candidates = dao.listSyncCandidates(ownerUserId)
        val pendingPoints = candidates.sumOf { track -> dao.pendingPointCount(ownerUserId, track.clientId) }
        SyncDebug.log(
            "sync started local_tracks=${candidates.size} local_points=$pendingPoints"
        )
        for (candidate in candidates) {
            try {
                syncOne(ownerUserId, candidate.clientId, api)
            } catch (error: ApiHttpException) {
                SyncDebug.log(
                    "error track_sync http_status=${error.statusCode}"
                )
                // A 401 is rethrown without marking the track, so the track keeps its state.
                if (error.statusCode == 401) throw error
                // Other HTTP errors mark this track SYNC_ERROR. 5xx and 429 then abort the run,
                // while other 4xx codes move on to the next candidate.
                markSyncError(ownerUserId, candidate.clientId, error.message.orEmpty())
                if (error.statusCode >= 500 || error.statusCode == 429) throw error
            } catch (error: Exception) {
                SyncDebug.log(
                    "error track_sync type=${error::class.java.simpleName}"
                )
                markSyncError(ownerUserId, candidate.clientId, error.message.orEmpty())
                throw error
            }
        }
        // Download happens only after the upload loop finished without an abort.
        downloadAll(ownerUserId, api)
        SyncDebug.log(
            "sync completed local_tracks=${candidates.size} local_points=$pendingPoints"
        )
    }

    /**
     * Order per track: remote delete or create, point batches, then a metadata update that finally
     * marks the track SYNCED.
     */
    private suspend fun syncOne(ownerUserId: Long, clientId: String, api: TrackRemote) {
        var track = dao.getTrack(ownerUserId, clientId) ?: return
        if (track.pendingDelete) {
            // A 404 on delete means the server copy is already gone, so the local row is removed
            // anyway.
            track.serverId?.let { serverId ->
                try {
                    api.deleteTrack(serverId)
                } catch (error: ApiHttpException) {
                    if (error.statusCode != 404) throw error
                }
            }
            dao.deleteTrack(ownerUserId, clientId)
            return
        }
        // The new serverId is saved right away, so a later failure in this call does not lead to a
        // second create on the next run.
        if (track.serverId == null) {
            val created = api.createTrack(track)
            track = track.copy(
                serverId = created.id,
                syncState = SyncState.SYNC_PENDING,
                serverUpdatedAtEpochMs = IsoTime.parse(created.updatedAt)
            )
            dao.updateTrack(track)
        }
        val trackServerId = checkNotNull(track.serverId)
        // Drawable sequences are computed once from all stored points before batching starts.
        val drawableSequences = TrackQualityClassifier
            .drawablePoints(dao.listPoints(ownerUserId, clientId))
            .map { it.sequenceNumber }
            .toSet()
        // Each pass takes up to POINT_BATCH_SIZE pending points and ends when none are left.
        // Non-drawable points are never sent but are still marked uploaded, so the loop moves past
        // them.
        while (true) {
            val batch = dao.listPendingPoints(
                ownerUserId,
                clientId,
                POINT_BATCH_SIZE
            )
            if (batch.isEmpty()) break
            val uploadablePoints = batch.filter { it.sequenceNumber in drawableSequences }
            TrackDebug.log(
                "sync batch prepared " +
                    "count=${batch.size} " +
                    "uploadable=${uploadablePoints.size} " +
                    "first_sequence=${batch.first().sequenceNumber} " +
                    "last_sequence=${batch.last().sequenceNumber}"
            )
            if (uploadablePoints.isNotEmpty()) {
                val response = api.uploadPoints(trackServerId, uploadablePoints)
                // The server must acknowledge at least the last sent sequence; otherwise
                // IllegalStateException stops the sync before these points are marked.
                if (response.lastSequenceNumber < uploadablePoints.last().sequenceNumber) {
                    error("Server did not acknowledge the last drawable point")
                }
                TrackDebug.log(
                    "sync batch response accepted=${response.accepted} " +
                        "duplicates=${response.duplicates} " +
                        "last_sequence=${response.lastSequenceNumber} " +
                        "outliers_skipped=${batch.size - uploadablePoints.size}"
                )
            } else {
                TrackDebug.log(
                    "sync batch skipped outliers=${batch.size}"
                )
            }
            val lastSequence = batch.last().sequenceNumber
            dao.markPointsUploaded(ownerUserId, clientId, lastSequence)
            // The track is re-read before each write so the copy is current, and
            // lastSyncedSequence never moves backwards.
            val refreshed = checkNotNull(dao.getTrack(ownerUserId, clientId))
            track = refreshed.copy(lastSyncedSequence = maxOf(track.lastSyncedSequence, lastSequence))
            dao.updateTrack(track)
        }
        track = checkNotNull(dao.getTrack(ownerUserId, clientId))
        // The final update sends a fresh copy, and the row is read again afterwards so SYNCED is
        // written onto the latest data.
        val updated = api.updateTrack(trackServerId, track)
        track = checkNotNull(dao.getTrack(ownerUserId, clientId))
        dao.updateTrack(
            track.copy(
                syncState = SyncState.SYNCED,
                syncError = null,
                serverUpdatedAtEpochMs = IsoTime.parse(updated.updatedAt)
            )
        )
    }

    private suspend fun downloadAll(ownerUserId: Long, api: TrackRemote) {
        // Collects every server id seen so that local copies missing from the server can be found.
        val serverTrackIds = mutableSetOf<Long>()
        var offset = 0
        // Offset paging stops on a short page, for example 230 tracks give pages of 100, 100 and
        // 30.
        do {
            val page = api.listTracks(TRACK_PAGE_SIZE, offset)
            page.forEach { remote ->
                serverTrackIds += remote.id
                mergeServerTrack(ownerUserId, remote)
                downloadPoints(ownerUserId, remote, api)
            }
            offset += page.size
        } while (page.size == TRACK_PAGE_SIZE)
        // Only server-backed tracks can be pruned, and only when they are finished and SYNCED, so
        // local edits are never lost this way.
        dao.listServerBackedTracks(ownerUserId).forEach { local ->
            val serverId = local.serverId ?: return@forEach
            // Трек исчез с сервера: удаляем локальную копию, если она завершена и полностью синхронизирована.
            if (serverId !in serverTrackIds &&
                local.syncState == SyncState.SYNCED &&
                local.recordingState == RecordingState.FINISHED
            ) {
                dao.deleteTrack(ownerUserId, local.clientId)
            }
        }
    }

    private suspend fun mergeServerTrack(ownerUserId: Long, remote: ServerTrack) {
        // Matches by serverId first, then by clientId, which catches a track created here whose
        // serverId is not yet stored.
        val existing = dao.getTrackByServerId(ownerUserId, remote.id)
            ?: dao.getTrack(ownerUserId, remote.clientId)
        // && binds tighter than ||, so the merge is skipped when the track is delete-pending or
        // when it exists and is not SYNCED. Unknown tracks are always inserted.
        if (existing?.pendingDelete == true || existing?.syncState != SyncState.SYNCED &&
            existing != null
        ) {
            // Не перезаписываем локальные данные, которые еще не синхронизированы.
            return
        }
        val entity = TrackEntity(
            ownerUserId = ownerUserId,
            clientId = existing?.clientId ?: remote.clientId,
            serverId = remote.id,
            name = remote.name,
            comment = remote.comment,
            startedAtEpochMs = IsoTime.parse(remote.startedAt),
            endedAtEpochMs = remote.endedAt?.let(IsoTime::parse),
            distanceMeters = remote.distanceMeters,
            durationSeconds = remote.durationSeconds,
            averageSpeed = remote.averageSpeed,
            maxSpeed = remote.maxSpeed,
            pointsCount = remote.pointsCount,
            recordingState = existing?.recordingState
                ?: if (remote.endedAt == null) RecordingState.PAUSED else RecordingState.FINISHED,
            syncState = SyncState.SYNCED,
            pendingDelete = false,
            lastSyncedSequence = existing?.lastSyncedSequence ?: -1,
            activeSegmentStartedAtMs = existing?.activeSegmentStartedAtMs,
            accumulatedActiveMs = existing?.accumulatedActiveMs ?: remote.durationSeconds * 1_000,
            serverUpdatedAtEpochMs = IsoTime.parse(remote.updatedAt)
        )
        dao.upsertTrack(entity)
    }

    private suspend fun downloadPoints(ownerUserId: Long, remote: ServerTrack, api: TrackRemote) {
        // Finds the row by serverId, so points are fetched only for tracks that have a local row
        // with this id.
        val local = dao.getTrackByServerId(ownerUserId, remote.id) ?: return
        // Paging restarts from -1 on every sync, so all of the track's server points are requested
        // each time.
        var afterSequence = -1
        do {
            val page = api.listPoints(
                remote.id,
                afterSequence,
                POINT_DOWNLOAD_PAGE_SIZE
            )
            dao.insertPoints(page.map { it.toEntity(ownerUserId, local.clientId) })
            if (page.isNotEmpty()) afterSequence = page.last().sequenceNumber
        } while (page.size == POINT_DOWNLOAD_PAGE_SIZE)
        // afterSequence stays -1 when the server returned no points, and then nothing is marked.
        if (afterSequence >= 0) {
            dao.markPointsUploaded(ownerUserId, local.clientId, afterSequence)
            dao.getTrack(ownerUserId, local.clientId)?.let { track ->
                dao.updateTrack(
                    track.copy(lastSyncedSequence = maxOf(track.lastSyncedSequence, afterSequence))
                )
            }
        }
    }

    /**
     * Stores the message cut to 500 characters and leaves the rest of the track as it was.
     */
    private suspend fun markSyncError(ownerUserId: Long, clientId: String, message: String) {
        val track = dao.getTrack(ownerUserId, clientId) ?: return
        dao.updateTrack(
            track.copy(
                syncState = SyncState.SYNC_ERROR,
                syncError = message.take(500)
            )
        )
    }

    /**
     * Downloaded points are marked uploaded so that syncOne never sends them back.
     */
    private fun ServerTrackPoint.toEntity(ownerUserId: Long, clientId: String): TrackPointEntity =
        TrackPointEntity(
            ownerUserId = ownerUserId,
            trackClientId = clientId,
            sequenceNumber = sequenceNumber,
            serverId = id,
            latitude = latitude,
            longitude = longitude,
            altitude = altitude,
            accuracy = accuracy,
            speed = speed,
            recordedAtEpochMs = IsoTime.parse(recordedAt),
            uploaded = true
        )

    /**
     * A track without a serverId stays LOCAL_ONLY, because syncOne still has to create it on the
     * server.
     */
    private fun pendingState(track: TrackEntity): String =
        if (track.serverId == null) SyncState.LOCAL_ONLY else SyncState.SYNC_PENDING

    /**
     * A duration of zero yields 0.0 instead of dividing by zero.
     */
    private fun averageSpeed(distanceMeters: Double, durationSeconds: Long): Double =
        if (durationSeconds > 0) distanceMeters / durationSeconds else 0.0

    /**
     * Page and batch sizes for track listing, point download and point upload.
     */
    private companion object {
        const val TRACK_PAGE_SIZE = 100
        const val POINT_DOWNLOAD_PAGE_SIZE = 1000
        const val POINT_BATCH_SIZE = 500
    }
}
