/*
 * Room DAO for tracks and their points, with every query scoped by ownerUserId so each user's rows
 * stay apart. Tracks are keyed by (ownerUserId, clientId) and points by their track's clientId
 * plus sequenceNumber. Upload progress is tracked per point: pending points are read in ascending
 * sequence order, and after a batch is sent, markPointsUploaded flags everything up to the last
 * sent sequence. The SQL compares against literal strings that must stay equal to the
 * RecordingState and SyncState constants.
 */
package ru.privarel.map.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface TrackDao {
    /**
     * Tracks flagged pendingDelete stay in the table but are hidden here; newest start time comes
     * first.
     */
    @Query("SELECT * FROM tracks WHERE ownerUserId = :ownerUserId AND pendingDelete = 0 ORDER BY startedAtEpochMs DESC")
    suspend fun listVisibleTracks(ownerUserId: Long): List<TrackEntity>

    @Query("SELECT * FROM tracks WHERE ownerUserId = :ownerUserId AND clientId = :clientId")
    suspend fun getTrack(ownerUserId: Long, clientId: String): TrackEntity?

    @Query("SELECT * FROM tracks WHERE ownerUserId = :ownerUserId AND clientId = :clientId")
    fun observeTrack(ownerUserId: Long, clientId: String): Flow<TrackEntity?>

    @Query("SELECT * FROM tracks WHERE ownerUserId = :ownerUserId AND serverId = :serverId")
    suspend fun getTrackByServerId(ownerUserId: Long, serverId: Long): TrackEntity?

    @Query("SELECT * FROM tracks WHERE ownerUserId = :ownerUserId AND pendingDelete = 0 AND (serverId IS NOT NULL OR syncState != 'LOCAL_ONLY')")
    suspend fun listServerBackedTracks(ownerUserId: Long): List<TrackEntity>

    /**
     * A track flagged pendingDelete is returned whatever its syncState; otherwise only
     * SYNC_PENDING and SYNC_ERROR rows qualify.
     */
    @Query("SELECT * FROM tracks WHERE ownerUserId = :ownerUserId AND (pendingDelete = 1 OR syncState = 'SYNC_PENDING' OR syncState = 'SYNC_ERROR')")
    suspend fun listSyncCandidates(ownerUserId: Long): List<TrackEntity>

    /**
     * "Active" means RECORDING or PAUSED. There is no ORDER BY, so if several rows match, SQLite
     * decides which one comes back.
     */
    @Query("SELECT * FROM tracks WHERE ownerUserId = :ownerUserId AND recordingState != 'FINISHED' LIMIT 1")
    suspend fun getActiveTrack(ownerUserId: Long): TrackEntity?

    @Query("SELECT * FROM tracks WHERE ownerUserId = :ownerUserId AND recordingState != 'FINISHED' LIMIT 1")
    fun observeActiveTrack(ownerUserId: Long): Flow<TrackEntity?>

    /**
     * Returns how many rows changed; tracks still recording or already past LOCAL_ONLY are
     * untouched.
     */
    @Query("UPDATE tracks SET syncState = 'SYNC_PENDING' WHERE ownerUserId = :ownerUserId AND recordingState = 'FINISHED' AND syncState = 'LOCAL_ONLY'")
    suspend fun markFinishedTracksSyncPending(ownerUserId: Long): Int

    @Query("SELECT * FROM track_points WHERE ownerUserId = :ownerUserId AND trackClientId = :clientId ORDER BY sequenceNumber ASC")
    fun observePoints(ownerUserId: Long, clientId: String): Flow<List<TrackPointEntity>>

    @Query("SELECT * FROM track_points WHERE ownerUserId = :ownerUserId AND trackClientId = :clientId ORDER BY sequenceNumber ASC")
    suspend fun listPoints(ownerUserId: Long, clientId: String): List<TrackPointEntity>

    /**
     * MAX over no rows yields NULL, so a track with no points returns null rather than 0.
     */
    @Query("SELECT MAX(sequenceNumber) FROM track_points WHERE ownerUserId = :ownerUserId AND trackClientId = :clientId")
    suspend fun getLastSequence(ownerUserId: Long, clientId: String): Int?

    @Query("SELECT COUNT(*) FROM track_points WHERE ownerUserId = :ownerUserId AND trackClientId = :clientId AND uploaded = 0")
    suspend fun pendingPointCount(ownerUserId: Long, clientId: String): Int

    /**
     * Returns the oldest unsent points first; for example, limit 50 with 120 pending gives
     * sequences in ascending order, at most 50 rows.
     */
    @Query("SELECT * FROM track_points WHERE ownerUserId = :ownerUserId AND trackClientId = :clientId AND uploaded = 0 ORDER BY sequenceNumber ASC LIMIT :limit")
    suspend fun listPendingPoints(ownerUserId: Long, clientId: String, limit: Int): List<TrackPointEntity>

    @Query("SELECT * FROM track_points WHERE ownerUserId = :ownerUserId AND trackClientId = :clientId ORDER BY sequenceNumber DESC LIMIT 1")
    suspend fun getLastPoint(ownerUserId: Long, clientId: String): TrackPointEntity?

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertTrack(track: TrackEntity)

    /**
     * Matches the row by (ownerUserId, clientId); if no row has that key, nothing changes and no
     * error is raised.
     */
    @Update
    suspend fun updateTrack(track: TrackEntity)

    /**
     * Inserts the track, or overwrites the existing row with the same key.
     */
    @Upsert
    suspend fun upsertTrack(track: TrackEntity)

    /**
     * Room returns the new rowid, or -1 when a point with the same key already exists and the
     * insert is skipped.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertPoint(point: TrackPointEntity): Long

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertPoints(points: List<TrackPointEntity>)

    /**
     * Inclusive bound: lastSequence 40 flags every point of the track whose sequence is 40 or
     * lower, including any already flagged.
     */
    @Query("UPDATE track_points SET uploaded = 1 WHERE ownerUserId = :ownerUserId AND trackClientId = :clientId AND sequenceNumber <= :lastSequence")
    suspend fun markPointsUploaded(ownerUserId: Long, clientId: String, lastSequence: Int)

    @Query("DELETE FROM tracks WHERE ownerUserId = :ownerUserId AND clientId = :clientId")
    suspend fun deleteTrack(ownerUserId: Long, clientId: String)
}
