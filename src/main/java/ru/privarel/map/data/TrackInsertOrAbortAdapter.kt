/*
 * Room insert adapter for TrackEntity that names ABORT explicitly as the conflict action. Its
 * column list and binding order are the same as TrackInsertAdapter's: twenty placeholders,
 * nullable values as NULL, pendingDelete as 0 or 1, Int fields widened to Long. On a key or
 * constraint conflict, SQLite aborts the statement and undoes only that statement's changes;
 * earlier statements in the same transaction stay.
 */
package ru.privarel.map.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class TrackInsertOrAbortAdapter : EntityInsertAdapter<TrackEntity>() {
    /**
     * Placeholder order here defines which index each property in bind must use.
     */
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `tracks` (`ownerUserId`,`clientId`,`serverId`,`name`,`comment`,`startedAtEpochMs`,`endedAtEpochMs`,`distanceMeters`,`durationSeconds`,`averageSpeed`,`maxSpeed`,`pointsCount`,`recordingState`,`syncState`,`pendingDelete`,`lastSyncedSequence`,`activeSegmentStartedAtMs`,`accumulatedActiveMs`,`syncError`,`serverUpdatedAtEpochMs`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: TrackEntity) {
        statement.bindLong(1, entity.ownerUserId)
        statement.bindText(2, entity.clientId)
        // Nullable id: bound as NULL when the track has no server counterpart yet.
        val _tmpServerId: Long? = entity.serverId
        if (_tmpServerId == null) {
            statement.bindNull(3)
        } else {
            statement.bindLong(3, _tmpServerId)
        }
        statement.bindText(4, entity.name)
        statement.bindText(5, entity.comment)
        statement.bindLong(6, entity.startedAtEpochMs)
        // endedAtEpochMs may be null, and the value is bound as SQL NULL in that case.
        val _tmpEndedAtEpochMs: Long? = entity.endedAtEpochMs
        if (_tmpEndedAtEpochMs == null) {
            statement.bindNull(7)
        } else {
            statement.bindLong(7, _tmpEndedAtEpochMs)
        }
        statement.bindDouble(8, entity.distanceMeters)
        statement.bindLong(9, entity.durationSeconds)
        statement.bindDouble(10, entity.averageSpeed)
        statement.bindDouble(11, entity.maxSpeed)
        statement.bindLong(12, entity.pointsCount.toLong())
        statement.bindText(13, entity.recordingState)
        statement.bindText(14, entity.syncState)
        // pendingDelete becomes 1 or 0; the DAO filters compare against these integers.
        val _tmp: Int = if (entity.pendingDelete) 1 else 0
        statement.bindLong(15, _tmp.toLong())
        statement.bindLong(16, entity.lastSyncedSequence.toLong())
        val _tmpActiveSegmentStartedAtMs: Long? = entity.activeSegmentStartedAtMs
        if (_tmpActiveSegmentStartedAtMs == null) {
            statement.bindNull(17)
        } else {
            statement.bindLong(17, _tmpActiveSegmentStartedAtMs)
        }
        statement.bindLong(18, entity.accumulatedActiveMs)
        val _tmpSyncError: String? = entity.syncError
        if (_tmpSyncError == null) {
            statement.bindNull(19)
        } else {
            statement.bindText(19, _tmpSyncError)
        }
        // Same null-or-value pattern for the final placeholder, index 20.
        val _tmpServerUpdatedAtEpochMs: Long? = entity.serverUpdatedAtEpochMs
        if (_tmpServerUpdatedAtEpochMs == null) {
            statement.bindNull(20)
        } else {
            statement.bindLong(20, _tmpServerUpdatedAtEpochMs)
        }
    }
}
