/*
 * Room insert adapter that writes a TrackPointEntity into track_points with INSERT OR IGNORE. bind
 * fills the eleven placeholders in column order; the optional altitude, accuracy, speed and
 * serverId become SQL NULL when absent, and uploaded is stored as 0 or 1. Because conflicts are
 * ignored, inserting a point whose key already exists leaves the stored row, including its
 * uploaded flag, unchanged.
 */
package ru.privarel.map.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class TrackPointInsertOrIgnoreAdapter : EntityInsertAdapter<TrackPointEntity>() {
    /**
     * A constraint conflict skips this row silently, so a list insert continues with the remaining
     * points.
     */
    protected override fun createQuery(): String = "INSERT OR IGNORE INTO `track_points` (`ownerUserId`,`trackClientId`,`sequenceNumber`,`serverId`,`latitude`,`longitude`,`altitude`,`accuracy`,`speed`,`recordedAtEpochMs`,`uploaded`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: TrackPointEntity) {
        statement.bindLong(1, entity.ownerUserId)
        statement.bindText(2, entity.trackClientId)
        // sequenceNumber orders points; the DAO sorts and bounds uploads by it.
        statement.bindLong(3, entity.sequenceNumber.toLong())
        val _tmpServerId: Long? = entity.serverId
        if (_tmpServerId == null) {
            statement.bindNull(4)
        } else {
            statement.bindLong(4, _tmpServerId)
        }
        statement.bindDouble(5, entity.latitude)
        statement.bindDouble(6, entity.longitude)
        // Optional sensor readings are stored as NULL rather than a zero value.
        val _tmpAltitude: Double? = entity.altitude
        if (_tmpAltitude == null) {
            statement.bindNull(7)
        } else {
            statement.bindDouble(7, _tmpAltitude)
        }
        val _tmpAccuracy: Double? = entity.accuracy
        if (_tmpAccuracy == null) {
            statement.bindNull(8)
        } else {
            statement.bindDouble(8, _tmpAccuracy)
        }
        val _tmpSpeed: Double? = entity.speed
        if (_tmpSpeed == null) {
            statement.bindNull(9)
        } else {
            statement.bindDouble(9, _tmpSpeed)
        }
        statement.bindLong(10, entity.recordedAtEpochMs)
        // uploaded is stored as 0 or 1, matching the DAO's "uploaded = 0" filter and its "SET
        // uploaded = 1".
        val _tmp: Int = if (entity.uploaded) 1 else 0
        statement.bindLong(11, _tmp.toLong())
    }
}
