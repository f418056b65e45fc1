package ru.privarel.map.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.annotation.processing.Generated
import kotlin.collections.emptyList
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION", "ReplaceGetOrSet", "ReplaceSize")
@Generated("androidx.room.RoomProcessor")
public class TrackDao_Impl(
  __db: RoomDatabase,
) : TrackDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfTrackEntity: EntityInsertAdapter<TrackEntity>

  private val __insertAdapterOfTrackPointEntity: EntityInsertAdapter<TrackPointEntity>

  private val __updateAdapterOfTrackEntity: EntityDeleteOrUpdateAdapter<TrackEntity>

  private val __upsertAdapterOfTrackEntity: EntityUpsertAdapter<TrackEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfTrackEntity = TrackInsertOrAbortAdapter()
    this.__insertAdapterOfTrackPointEntity = TrackPointInsertOrIgnoreAdapter()
    this.__updateAdapterOfTrackEntity = TrackUpdateOrAbortAdapter()
    this.__upsertAdapterOfTrackEntity = EntityUpsertAdapter<TrackEntity>(TrackInsertAdapter(), TrackUpdateAdapter())
  }

  public override suspend fun insertTrack(track: TrackEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfTrackEntity.insert(_connection, track)
  }

  public override suspend fun insertPoint(point: TrackPointEntity): Long = performSuspending(__db,
      false, true) { _connection ->
    val _result: Long = __insertAdapterOfTrackPointEntity.insertAndReturnId(_connection, point)
    _result
  }

  public override suspend fun insertPoints(points: List<TrackPointEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTrackPointEntity.insert(_connection, points)
  }

  public override suspend fun updateTrack(track: TrackEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __updateAdapterOfTrackEntity.handle(_connection, track)
  }

  public override suspend fun upsertTrack(track: TrackEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __upsertAdapterOfTrackEntity.upsert(_connection, track)
  }

  public override suspend fun getTrack(ownerUserId: Long, clientId: String): TrackEntity? {
    val _sql: String = "SELECT * FROM tracks WHERE ownerUserId = ? AND clientId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, ownerUserId)
        _argIndex = 2
        _stmt.bindText(_argIndex, clientId)
        val _columnIndexOfOwnerUserId: Int = getColumnIndexOrThrow(_stmt, "ownerUserId")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "clientId")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfComment: Int = getColumnIndexOrThrow(_stmt, "comment")
        val _columnIndexOfStartedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "startedAtEpochMs")
        val _columnIndexOfEndedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "endedAtEpochMs")
        val _columnIndexOfDistanceMeters: Int = getColumnIndexOrThrow(_stmt, "distanceMeters")
        val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
        val _columnIndexOfAverageSpeed: Int = getColumnIndexOrThrow(_stmt, "averageSpeed")
        val _columnIndexOfMaxSpeed: Int = getColumnIndexOrThrow(_stmt, "maxSpeed")
        val _columnIndexOfPointsCount: Int = getColumnIndexOrThrow(_stmt, "pointsCount")
        val _columnIndexOfRecordingState: Int = getColumnIndexOrThrow(_stmt, "recordingState")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _columnIndexOfPendingDelete: Int = getColumnIndexOrThrow(_stmt, "pendingDelete")
        val _columnIndexOfLastSyncedSequence: Int = getColumnIndexOrThrow(_stmt, "lastSyncedSequence")
        val _columnIndexOfActiveSegmentStartedAtMs: Int = getColumnIndexOrThrow(_stmt,
            "activeSegmentStartedAtMs")
        val _columnIndexOfAccumulatedActiveMs: Int = getColumnIndexOrThrow(_stmt,
            "accumulatedActiveMs")
        val _columnIndexOfSyncError: Int = getColumnIndexOrThrow(_stmt, "syncError")
        val _columnIndexOfServerUpdatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt,
            "serverUpdatedAtEpochMs")
        val _result: TrackEntity?
        if (_stmt.step()) {
          val _tmpOwnerUserId: Long
          _tmpOwnerUserId = _stmt.getLong(_columnIndexOfOwnerUserId)
          val _tmpClientId: String
          _tmpClientId = _stmt.getText(_columnIndexOfClientId)
          val _tmpServerId: Long?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getLong(_columnIndexOfServerId)
          }
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpComment: String
          _tmpComment = _stmt.getText(_columnIndexOfComment)
          val _tmpStartedAtEpochMs: Long
          _tmpStartedAtEpochMs = _stmt.getLong(_columnIndexOfStartedAtEpochMs)
          val _tmpEndedAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfEndedAtEpochMs)) {
            _tmpEndedAtEpochMs = null
          } else {
            _tmpEndedAtEpochMs = _stmt.getLong(_columnIndexOfEndedAtEpochMs)
          }
          val _tmpDistanceMeters: Double
          _tmpDistanceMeters = _stmt.getDouble(_columnIndexOfDistanceMeters)
          val _tmpDurationSeconds: Long
          _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds)
          val _tmpAverageSpeed: Double
          _tmpAverageSpeed = _stmt.getDouble(_columnIndexOfAverageSpeed)
          val _tmpMaxSpeed: Double
          _tmpMaxSpeed = _stmt.getDouble(_columnIndexOfMaxSpeed)
          val _tmpPointsCount: Int
          _tmpPointsCount = _stmt.getLong(_columnIndexOfPointsCount).toInt()
          val _tmpRecordingState: String
          _tmpRecordingState = _stmt.getText(_columnIndexOfRecordingState)
          val _tmpSyncState: String
          _tmpSyncState = _stmt.getText(_columnIndexOfSyncState)
          val _tmpPendingDelete: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPendingDelete).toInt()
          _tmpPendingDelete = _tmp != 0
          val _tmpLastSyncedSequence: Int
          _tmpLastSyncedSequence = _stmt.getLong(_columnIndexOfLastSyncedSequence).toInt()
          val _tmpActiveSegmentStartedAtMs: Long?
          if (_stmt.isNull(_columnIndexOfActiveSegmentStartedAtMs)) {
            _tmpActiveSegmentStartedAtMs = null
          } else {
            _tmpActiveSegmentStartedAtMs = _stmt.getLong(_columnIndexOfActiveSegmentStartedAtMs)
          }
          val _tmpAccumulatedActiveMs: Long
          _tmpAccumulatedActiveMs = _stmt.getLong(_columnIndexOfAccumulatedActiveMs)
          val _tmpSyncError: String?
          if (_stmt.isNull(_columnIndexOfSyncError)) {
            _tmpSyncError = null
          } else {
            _tmpSyncError = _stmt.getText(_columnIndexOfSyncError)
          }
          val _tmpServerUpdatedAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfServerUpdatedAtEpochMs)) {
            _tmpServerUpdatedAtEpochMs = null
          } else {
            _tmpServerUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfServerUpdatedAtEpochMs)
          }
          _result = TrackEntity(_tmpOwnerUserId,_tmpClientId,_tmpServerId,_tmpName,_tmpComment,_tmpStartedAtEpochMs,_tmpEndedAtEpochMs,_tmpDistanceMeters,_tmpDurationSeconds,_tmpAverageSpeed,_tmpMaxSpeed,_tmpPointsCount,_tmpRecordingState,_tmpSyncState,_tmpPendingDelete,_tmpLastSyncedSequence,_tmpActiveSegmentStartedAtMs,_tmpAccumulatedActiveMs,_tmpSyncError,_tmpServerUpdatedAtEpochMs)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getTrackByServerId(ownerUserId: Long, serverId: Long): TrackEntity? {
    val _sql: String = "SELECT * FROM tracks WHERE ownerUserId = ? AND serverId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, ownerUserId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, serverId)
        val _columnIndexOfOwnerUserId: Int = getColumnIndexOrThrow(_stmt, "ownerUserId")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "clientId")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfComment: Int = getColumnIndexOrThrow(_stmt, "comment")
        val _columnIndexOfStartedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "startedAtEpochMs")
        val _columnIndexOfEndedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "endedAtEpochMs")
        val _columnIndexOfDistanceMeters: Int = getColumnIndexOrThrow(_stmt, "distanceMeters")
        val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
        val _columnIndexOfAverageSpeed: Int = getColumnIndexOrThrow(_stmt, "averageSpeed")
        val _columnIndexOfMaxSpeed: Int = getColumnIndexOrThrow(_stmt, "maxSpeed")
        val _columnIndexOfPointsCount: Int = getColumnIndexOrThrow(_stmt, "pointsCount")
        val _columnIndexOfRecordingState: Int = getColumnIndexOrThrow(_stmt, "recordingState")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _columnIndexOfPendingDelete: Int = getColumnIndexOrThrow(_stmt, "pendingDelete")
        val _columnIndexOfLastSyncedSequence: Int = getColumnIndexOrThrow(_stmt, "lastSyncedSequence")
        val _columnIndexOfActiveSegmentStartedAtMs: Int = getColumnIndexOrThrow(_stmt,
            "activeSegmentStartedAtMs")
        val _columnIndexOfAccumulatedActiveMs: Int = getColumnIndexOrThrow(_stmt,
            "accumulatedActiveMs")
        val _columnIndexOfSyncError: Int = getColumnIndexOrThrow(_stmt, "syncError")
        val _columnIndexOfServerUpdatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt,
            "serverUpdatedAtEpochMs")
        val _result: TrackEntity?
        if (_stmt.step()) {
          val _tmpOwnerUserId: Long
          _tmpOwnerUserId = _stmt.getLong(_columnIndexOfOwnerUserId)
          val _tmpClientId: String
          _tmpClientId = _stmt.getText(_columnIndexOfClientId)
          val _tmpServerId: Long?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getLong(_columnIndexOfServerId)
          }
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpComment: String
          _tmpComment = _stmt.getText(_columnIndexOfComment)
          val _tmpStartedAtEpochMs: Long
          _tmpStartedAtEpochMs = _stmt.getLong(_columnIndexOfStartedAtEpochMs)
          val _tmpEndedAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfEndedAtEpochMs)) {
            _tmpEndedAtEpochMs = null
          } else {
            _tmpEndedAtEpochMs = _stmt.getLong(_columnIndexOfEndedAtEpochMs)
          }
          val _tmpDistanceMeters: Double
          _tmpDistanceMeters = _stmt.getDouble(_columnIndexOfDistanceMeters)
          val _tmpDurationSeconds: Long
          _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds)
          val _tmpAverageSpeed: Double
          _tmpAverageSpeed = _stmt.getDouble(_columnIndexOfAverageSpeed)
          val _tmpMaxSpeed: Double
          _tmpMaxSpeed = _stmt.getDouble(_columnIndexOfMaxSpeed)
          val _tmpPointsCount: Int
          _tmpPointsCount = _stmt.getLong(_columnIndexOfPointsCount).toInt()
          val _tmpRecordingState: String
          _tmpRecordingState = _stmt.getText(_columnIndexOfRecordingState)
          val _tmpSyncState: String
          _tmpSyncState = _stmt.getText(_columnIndexOfSyncState)
          val _tmpPendingDelete: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPendingDelete).toInt()
          _tmpPendingDelete = _tmp != 0
          val _tmpLastSyncedSequence: Int
          _tmpLastSyncedSequence = _stmt.getLong(_columnIndexOfLastSyncedSequence).toInt()
          val _tmpActiveSegmentStartedAtMs: Long?
          if (_stmt.isNull(_columnIndexOfActiveSegmentStartedAtMs)) {
            _tmpActiveSegmentStartedAtMs = null
          } else {
            _tmpActiveSegmentStartedAtMs = _stmt.getLong(_columnIndexOfActiveSegmentStartedAtMs)
          }
          val _tmpAccumulatedActiveMs: Long
          _tmpAccumulatedActiveMs = _stmt.getLong(_columnIndexOfAccumulatedActiveMs)
          val _tmpSyncError: String?
          if (_stmt.isNull(_columnIndexOfSyncError)) {
            _tmpSyncError = null
          } else {
            _tmpSyncError = _stmt.getText(_columnIndexOfSyncError)
          }
          val _tmpServerUpdatedAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfServerUpdatedAtEpochMs)) {
            _tmpServerUpdatedAtEpochMs = null
          } else {
            _tmpServerUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfServerUpdatedAtEpochMs)
          }
          _result = TrackEntity(_tmpOwnerUserId,_tmpClientId,_tmpServerId,_tmpName,_tmpComment,_tmpStartedAtEpochMs,_tmpEndedAtEpochMs,_tmpDistanceMeters,_tmpDurationSeconds,_tmpAverageSpeed,_tmpMaxSpeed,_tmpPointsCount,_tmpRecordingState,_tmpSyncState,_tmpPendingDelete,_tmpLastSyncedSequence,_tmpActiveSegmentStartedAtMs,_tmpAccumulatedActiveMs,_tmpSyncError,_tmpServerUpdatedAtEpochMs)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getActiveTrack(ownerUserId: Long): TrackEntity? {
    val _sql: String =
        "SELECT * FROM tracks WHERE ownerUserId = ? AND recordingState IN ('RECORDING', 'PAUSED') AND pendingDelete = 0 ORDER BY startedAtEpochMs DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, ownerUserId)
        val _columnIndexOfOwnerUserId: Int = getColumnIndexOrThrow(_stmt, "ownerUserId")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "clientId")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfComment: Int = getColumnIndexOrThrow(_stmt, "comment")
        val _columnIndexOfStartedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "startedAtEpochMs")
        val _columnIndexOfEndedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "endedAtEpochMs")
        val _columnIndexOfDistanceMeters: Int = getColumnIndexOrThrow(_stmt, "distanceMeters")
        val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
        val _columnIndexOfAverageSpeed: Int = getColumnIndexOrThrow(_stmt, "averageSpeed")
        val _columnIndexOfMaxSpeed: Int = getColumnIndexOrThrow(_stmt, "maxSpeed")
        val _columnIndexOfPointsCount: Int = getColumnIndexOrThrow(_stmt, "pointsCount")
        val _columnIndexOfRecordingState: Int = getColumnIndexOrThrow(_stmt, "recordingState")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _columnIndexOfPendingDelete: Int = getColumnIndexOrThrow(_stmt, "pendingDelete")
        val _columnIndexOfLastSyncedSequence: Int = getColumnIndexOrThrow(_stmt, "lastSyncedSequence")
        val _columnIndexOfActiveSegmentStartedAtMs: Int = getColumnIndexOrThrow(_stmt,
            "activeSegmentStartedAtMs")
        val _columnIndexOfAccumulatedActiveMs: Int = getColumnIndexOrThrow(_stmt,
            "accumulatedActiveMs")
        val _columnIndexOfSyncError: Int = getColumnIndexOrThrow(_stmt, "syncError")
        val _columnIndexOfServerUpdatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt,
            "serverUpdatedAtEpochMs")
        val _result: TrackEntity?
        if (_stmt.step()) {
          val _tmpOwnerUserId: Long
          _tmpOwnerUserId = _stmt.getLong(_columnIndexOfOwnerUserId)
          val _tmpClientId: String
          _tmpClientId = _stmt.getText(_columnIndexOfClientId)
          val _tmpServerId: Long?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getLong(_columnIndexOfServerId)
          }
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpComment: String
          _tmpComment = _stmt.getText(_columnIndexOfComment)
          val _tmpStartedAtEpochMs: Long
          _tmpStartedAtEpochMs = _stmt.getLong(_columnIndexOfStartedAtEpochMs)
          val _tmpEndedAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfEndedAtEpochMs)) {
            _tmpEndedAtEpochMs = null
          } else {
            _tmpEndedAtEpochMs = _stmt.getLong(_columnIndexOfEndedAtEpochMs)
          }
          val _tmpDistanceMeters: Double
          _tmpDistanceMeters = _stmt.getDouble(_columnIndexOfDistanceMeters)
          val _tmpDurationSeconds: Long
          _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds)
          val _tmpAverageSpeed: Double
          _tmpAverageSpeed = _stmt.getDouble(_columnIndexOfAverageSpeed)
          val _tmpMaxSpeed: Double
          _tmpMaxSpeed = _stmt.getDouble(_columnIndexOfMaxSpeed)
          val _tmpPointsCount: Int
          _tmpPointsCount = _stmt.getLong(_columnIndexOfPointsCount).toInt()
          val _tmpRecordingState: String
          _tmpRecordingState = _stmt.getText(_columnIndexOfRecordingState)
          val _tmpSyncState: String
          _tmpSyncState = _stmt.getText(_columnIndexOfSyncState)
          val _tmpPendingDelete: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPendingDelete).toInt()
          _tmpPendingDelete = _tmp != 0
          val _tmpLastSyncedSequence: Int
          _tmpLastSyncedSequence = _stmt.getLong(_columnIndexOfLastSyncedSequence).toInt()
          val _tmpActiveSegmentStartedAtMs: Long?
          if (_stmt.isNull(_columnIndexOfActiveSegmentStartedAtMs)) {
            _tmpActiveSegmentStartedAtMs = null
          } else {
            _tmpActiveSegmentStartedAtMs = _stmt.getLong(_columnIndexOfActiveSegmentStartedAtMs)
          }
          val _tmpAccumulatedActiveMs: Long
          _tmpAccumulatedActiveMs = _stmt.getLong(_columnIndexOfAccumulatedActiveMs)
          val _tmpSyncError: String?
          if (_stmt.isNull(_columnIndexOfSyncError)) {
            _tmpSyncError = null
          } else {
            _tmpSyncError = _stmt.getText(_columnIndexOfSyncError)
          }
          val _tmpServerUpdatedAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfServerUpdatedAtEpochMs)) {
            _tmpServerUpdatedAtEpochMs = null
          } else {
            _tmpServerUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfServerUpdatedAtEpochMs)
          }
          _result = TrackEntity(_tmpOwnerUserId,_tmpClientId,_tmpServerId,_tmpName,_tmpComment,_tmpStartedAtEpochMs,_tmpEndedAtEpochMs,_tmpDistanceMeters,_tmpDurationSeconds,_tmpAverageSpeed,_tmpMaxSpeed,_tmpPointsCount,_tmpRecordingState,_tmpSyncState,_tmpPendingDelete,_tmpLastSyncedSequence,_tmpActiveSegmentStartedAtMs,_tmpAccumulatedActiveMs,_tmpSyncError,_tmpServerUpdatedAtEpochMs)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeActiveTrack(ownerUserId: Long): Flow<TrackEntity?> {
    val _sql: String =
        "SELECT * FROM tracks WHERE ownerUserId = ? AND recordingState IN ('RECORDING', 'PAUSED') AND pendingDelete = 0 ORDER BY startedAtEpochMs DESC LIMIT 1"
    return createFlow(__db, false, arrayOf("tracks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, ownerUserId)
        val _columnIndexOfOwnerUserId: Int = getColumnIndexOrThrow(_stmt, "ownerUserId")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "clientId")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfComment: Int = getColumnIndexOrThrow(_stmt, "comment")
        val _columnIndexOfStartedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "startedAtEpochMs")
        val _columnIndexOfEndedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "endedAtEpochMs")
        val _columnIndexOfDistanceMeters: Int = getColumnIndexOrThrow(_stmt, "distanceMeters")
        val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
        val _columnIndexOfAverageSpeed: Int = getColumnIndexOrThrow(_stmt, "averageSpeed")
        val _columnIndexOfMaxSpeed: Int = getColumnIndexOrThrow(_stmt, "maxSpeed")
        val _columnIndexOfPointsCount: Int = getColumnIndexOrThrow(_stmt, "pointsCount")
        val _columnIndexOfRecordingState: Int = getColumnIndexOrThrow(_stmt, "recordingState")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _columnIndexOfPendingDelete: Int = getColumnIndexOrThrow(_stmt, "pendingDelete")
        val _columnIndexOfLastSyncedSequence: Int = getColumnIndexOrThrow(_stmt, "lastSyncedSequence")
        val _columnIndexOfActiveSegmentStartedAtMs: Int = getColumnIndexOrThrow(_stmt,
            "activeSegmentStartedAtMs")
        val _columnIndexOfAccumulatedActiveMs: Int = getColumnIndexOrThrow(_stmt,
            "accumulatedActiveMs")
        val _columnIndexOfSyncError: Int = getColumnIndexOrThrow(_stmt, "syncError")
        val _columnIndexOfServerUpdatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt,
            "serverUpdatedAtEpochMs")
        val _result: TrackEntity?
        if (_stmt.step()) {
          val _tmpOwnerUserId: Long
          _tmpOwnerUserId = _stmt.getLong(_columnIndexOfOwnerUserId)
          val _tmpClientId: String
          _tmpClientId = _stmt.getText(_columnIndexOfClientId)
          val _tmpServerId: Long?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getLong(_columnIndexOfServerId)
          }
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpComment: String
          _tmpComment = _stmt.getText(_columnIndexOfComment)
          val _tmpStartedAtEpochMs: Long
          _tmpStartedAtEpochMs = _stmt.getLong(_columnIndexOfStartedAtEpochMs)
          val _tmpEndedAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfEndedAtEpochMs)) {
            _tmpEndedAtEpochMs = null
          } else {
            _tmpEndedAtEpochMs = _stmt.getLong(_columnIndexOfEndedAtEpochMs)
          }
          val _tmpDistanceMeters: Double
          _tmpDistanceMeters = _stmt.getDouble(_columnIndexOfDistanceMeters)
          val _tmpDurationSeconds: Long
          _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds)
          val _tmpAverageSpeed: Double
          _tmpAverageSpeed = _stmt.getDouble(_columnIndexOfAverageSpeed)
          val _tmpMaxSpeed: Double
          _tmpMaxSpeed = _stmt.getDouble(_columnIndexOfMaxSpeed)
          val _tmpPointsCount: Int
          _tmpPointsCount = _stmt.getLong(_columnIndexOfPointsCount).toInt()
          val _tmpRecordingState: String
          _tmpRecordingState = _stmt.getText(_columnIndexOfRecordingState)
          val _tmpSyncState: String
          _tmpSyncState = _stmt.getText(_columnIndexOfSyncState)
          val _tmpPendingDelete: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPendingDelete).toInt()
          _tmpPendingDelete = _tmp != 0
          val _tmpLastSyncedSequence: Int
          _tmpLastSyncedSequence = _stmt.getLong(_columnIndexOfLastSyncedSequence).toInt()
          val _tmpActiveSegmentStartedAtMs: Long?
          if (_stmt.isNull(_columnIndexOfActiveSegmentStartedAtMs)) {
            _tmpActiveSegmentStartedAtMs = null
          } else {
            _tmpActiveSegmentStartedAtMs = _stmt.getLong(_columnIndexOfActiveSegmentStartedAtMs)
          }
          val _tmpAccumulatedActiveMs: Long
          _tmpAccumulatedActiveMs = _stmt.getLong(_columnIndexOfAccumulatedActiveMs)
          val _tmpSyncError: String?
          if (_stmt.isNull(_columnIndexOfSyncError)) {
            _tmpSyncError = null
          } else {
            _tmpSyncError = _stmt.getText(_columnIndexOfSyncError)
          }
          val _tmpServerUpdatedAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfServerUpdatedAtEpochMs)) {
            _tmpServerUpdatedAtEpochMs = null
          } else {
            _tmpServerUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfServerUpdatedAtEpochMs)
          }
          _result = TrackEntity(_tmpOwnerUserId,_tmpClientId,_tmpServerId,_tmpName,_tmpComment,_tmpStartedAtEpochMs,_tmpEndedAtEpochMs,_tmpDistanceMeters,_tmpDurationSeconds,_tmpAverageSpeed,_tmpMaxSpeed,_tmpPointsCount,_tmpRecordingState,_tmpSyncState,_tmpPendingDelete,_tmpLastSyncedSequence,_tmpActiveSegmentStartedAtMs,_tmpAccumulatedActiveMs,_tmpSyncError,_tmpServerUpdatedAtEpochMs)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeTrack(ownerUserId: Long, clientId: String): Flow<TrackEntity?> {
    val _sql: String = "SELECT * FROM tracks WHERE ownerUserId = ? AND clientId = ? LIMIT 1"
    return createFlow(__db, false, arrayOf("tracks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, ownerUserId)
        _argIndex = 2
        _stmt.bindText(_argIndex, clientId)
        val _columnIndexOfOwnerUserId: Int = getColumnIndexOrThrow(_stmt, "ownerUserId")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "clientId")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfComment: Int = getColumnIndexOrThrow(_stmt, "comment")
        val _columnIndexOfStartedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "startedAtEpochMs")
        val _columnIndexOfEndedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "endedAtEpochMs")
        val _columnIndexOfDistanceMeters: Int = getColumnIndexOrThrow(_stmt, "distanceMeters")
        val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
        val _columnIndexOfAverageSpeed: Int = getColumnIndexOrThrow(_stmt, "averageSpeed")
        val _columnIndexOfMaxSpeed: Int = getColumnIndexOrThrow(_stmt, "maxSpeed")
        val _columnIndexOfPointsCount: Int = getColumnIndexOrThrow(_stmt, "pointsCount")
        val _columnIndexOfRecordingState: Int = getColumnIndexOrThrow(_stmt, "recordingState")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _columnIndexOfPendingDelete: Int = getColumnIndexOrThrow(_stmt, "pendingDelete")
        val _columnIndexOfLastSyncedSequence: Int = getColumnIndexOrThrow(_stmt, "lastSyncedSequence")
        val _columnIndexOfActiveSegmentStartedAtMs: Int = getColumnIndexOrThrow(_stmt,
            "activeSegmentStartedAtMs")
        val _columnIndexOfAccumulatedActiveMs: Int = getColumnIndexOrThrow(_stmt,
            "accumulatedActiveMs")
        val _columnIndexOfSyncError: Int = getColumnIndexOrThrow(_stmt, "syncError")
        val _columnIndexOfServerUpdatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt,
            "serverUpdatedAtEpochMs")
        val _result: TrackEntity?
        if (_stmt.step()) {
          val _tmpOwnerUserId: Long
          _tmpOwnerUserId = _stmt.getLong(_columnIndexOfOwnerUserId)
          val _tmpClientId: String
          _tmpClientId = _stmt.getText(_columnIndexOfClientId)
          val _tmpServerId: Long?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getLong(_columnIndexOfServerId)
          }
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpComment: String
          _tmpComment = _stmt.getText(_columnIndexOfComment)
          val _tmpStartedAtEpochMs: Long
          _tmpStartedAtEpochMs = _stmt.getLong(_columnIndexOfStartedAtEpochMs)
          val _tmpEndedAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfEndedAtEpochMs)) {
            _tmpEndedAtEpochMs = null
          } else {
            _tmpEndedAtEpochMs = _stmt.getLong(_columnIndexOfEndedAtEpochMs)
          }
          val _tmpDistanceMeters: Double
          _tmpDistanceMeters = _stmt.getDouble(_columnIndexOfDistanceMeters)
          val _tmpDurationSeconds: Long
          _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds)
          val _tmpAverageSpeed: Double
          _tmpAverageSpeed = _stmt.getDouble(_columnIndexOfAverageSpeed)
          val _tmpMaxSpeed: Double
          _tmpMaxSpeed = _stmt.getDouble(_columnIndexOfMaxSpeed)
          val _tmpPointsCount: Int
          _tmpPointsCount = _stmt.getLong(_columnIndexOfPointsCount).toInt()
          val _tmpRecordingState: String
          _tmpRecordingState = _stmt.getText(_columnIndexOfRecordingState)
          val _tmpSyncState: String
          _tmpSyncState = _stmt.getText(_columnIndexOfSyncState)
          val _tmpPendingDelete: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPendingDelete).toInt()
          _tmpPendingDelete = _tmp != 0
          val _tmpLastSyncedSequence: Int
          _tmpLastSyncedSequence = _stmt.getLong(_columnIndexOfLastSyncedSequence).toInt()
          val _tmpActiveSegmentStartedAtMs: Long?
          if (_stmt.isNull(_columnIndexOfActiveSegmentStartedAtMs)) {
            _tmpActiveSegmentStartedAtMs = null
          } else {
            _tmpActiveSegmentStartedAtMs = _stmt.getLong(_columnIndexOfActiveSegmentStartedAtMs)
          }
          val _tmpAccumulatedActiveMs: Long
          _tmpAccumulatedActiveMs = _stmt.getLong(_columnIndexOfAccumulatedActiveMs)
          val _tmpSyncError: String?
          if (_stmt.isNull(_columnIndexOfSyncError)) {
            _tmpSyncError = null
          } else {
            _tmpSyncError = _stmt.getText(_columnIndexOfSyncError)
          }
          val _tmpServerUpdatedAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfServerUpdatedAtEpochMs)) {
            _tmpServerUpdatedAtEpochMs = null
          } else {
            _tmpServerUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfServerUpdatedAtEpochMs)
          }
          _result = TrackEntity(_tmpOwnerUserId,_tmpClientId,_tmpServerId,_tmpName,_tmpComment,_tmpStartedAtEpochMs,_tmpEndedAtEpochMs,_tmpDistanceMeters,_tmpDurationSeconds,_tmpAverageSpeed,_tmpMaxSpeed,_tmpPointsCount,_tmpRecordingState,_tmpSyncState,_tmpPendingDelete,_tmpLastSyncedSequence,_tmpActiveSegmentStartedAtMs,_tmpAccumulatedActiveMs,_tmpSyncError,_tmpServerUpdatedAtEpochMs)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun listVisibleTracks(ownerUserId: Long): List<TrackEntity> {
    val _sql: String =
        "SELECT * FROM tracks WHERE ownerUserId = ? AND pendingDelete = 0 ORDER BY startedAtEpochMs DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, ownerUserId)
        val _columnIndexOfOwnerUserId: Int = getColumnIndexOrThrow(_stmt, "ownerUserId")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "clientId")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfComment: Int = getColumnIndexOrThrow(_stmt, "comment")
        val _columnIndexOfStartedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "startedAtEpochMs")
        val _columnIndexOfEndedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "endedAtEpochMs")
        val _columnIndexOfDistanceMeters: Int = getColumnIndexOrThrow(_stmt, "distanceMeters")
        val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
        val _columnIndexOfAverageSpeed: Int = getColumnIndexOrThrow(_stmt, "averageSpeed")
        val _columnIndexOfMaxSpeed: Int = getColumnIndexOrThrow(_stmt, "maxSpeed")
        val _columnIndexOfPointsCount: Int = getColumnIndexOrThrow(_stmt, "pointsCount")
        val _columnIndexOfRecordingState: Int = getColumnIndexOrThrow(_stmt, "recordingState")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _columnIndexOfPendingDelete: Int = getColumnIndexOrThrow(_stmt, "pendingDelete")
        val _columnIndexOfLastSyncedSequence: Int = getColumnIndexOrThrow(_stmt, "lastSyncedSequence")
        val _columnIndexOfActiveSegmentStartedAtMs: Int = getColumnIndexOrThrow(_stmt,
            "activeSegmentStartedAtMs")
        val _columnIndexOfAccumulatedActiveMs: Int = getColumnIndexOrThrow(_stmt,
            "accumulatedActiveMs")
        val _columnIndexOfSyncError: Int = getColumnIndexOrThrow(_stmt, "syncError")
        val _columnIndexOfServerUpdatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt,
            "serverUpdatedAtEpochMs")
        val _result: MutableList<TrackEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TrackEntity
          val _tmpOwnerUserId: Long
          _tmpOwnerUserId = _stmt.getLong(_columnIndexOfOwnerUserId)
          val _tmpClientId: String
          _tmpClientId = _stmt.getText(_columnIndexOfClientId)
          val _tmpServerId: Long?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getLong(_columnIndexOfServerId)
          }
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpComment: String
          _tmpComment = _stmt.getText(_columnIndexOfComment)
          val _tmpStartedAtEpochMs: Long
          _tmpStartedAtEpochMs = _stmt.getLong(_columnIndexOfStartedAtEpochMs)
          val _tmpEndedAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfEndedAtEpochMs)) {
            _tmpEndedAtEpochMs = null
          } else {
            _tmpEndedAtEpochMs = _stmt.getLong(_columnIndexOfEndedAtEpochMs)
          }
          val _tmpDistanceMeters: Double
          _tmpDistanceMeters = _stmt.getDouble(_columnIndexOfDistanceMeters)
          val _tmpDurationSeconds: Long
          _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds)
          val _tmpAverageSpeed: Double
          _tmpAverageSpeed = _stmt.getDouble(_columnIndexOfAverageSpeed)
          val _tmpMaxSpeed: Double
          _tmpMaxSpeed = _stmt.getDouble(_columnIndexOfMaxSpeed)
          val _tmpPointsCount: Int
          _tmpPointsCount = _stmt.getLong(_columnIndexOfPointsCount).toInt()
          val _tmpRecordingState: String
          _tmpRecordingState = _stmt.getText(_columnIndexOfRecordingState)
          val _tmpSyncState: String
          _tmpSyncState = _stmt.getText(_columnIndexOfSyncState)
          val _tmpPendingDelete: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPendingDelete).toInt()
          _tmpPendingDelete = _tmp != 0
          val _tmpLastSyncedSequence: Int
          _tmpLastSyncedSequence = _stmt.getLong(_columnIndexOfLastSyncedSequence).toInt()
          val _tmpActiveSegmentStartedAtMs: Long?
          if (_stmt.isNull(_columnIndexOfActiveSegmentStartedAtMs)) {
            _tmpActiveSegmentStartedAtMs = null
          } else {
            _tmpActiveSegmentStartedAtMs = _stmt.getLong(_columnIndexOfActiveSegmentStartedAtMs)
          }
          val _tmpAccumulatedActiveMs: Long
          _tmpAccumulatedActiveMs = _stmt.getLong(_columnIndexOfAccumulatedActiveMs)
          val _tmpSyncError: String?
          if (_stmt.isNull(_columnIndexOfSyncError)) {
            _tmpSyncError = null
          } else {
            _tmpSyncError = _stmt.getText(_columnIndexOfSyncError)
          }
          val _tmpServerUpdatedAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfServerUpdatedAtEpochMs)) {
            _tmpServerUpdatedAtEpochMs = null
          } else {
            _tmpServerUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfServerUpdatedAtEpochMs)
          }
          _item = TrackEntity(_tmpOwnerUserId,_tmpClientId,_tmpServerId,_tmpName,_tmpComment,_tmpStartedAtEpochMs,_tmpEndedAtEpochMs,_tmpDistanceMeters,_tmpDurationSeconds,_tmpAverageSpeed,_tmpMaxSpeed,_tmpPointsCount,_tmpRecordingState,_tmpSyncState,_tmpPendingDelete,_tmpLastSyncedSequence,_tmpActiveSegmentStartedAtMs,_tmpAccumulatedActiveMs,_tmpSyncError,_tmpServerUpdatedAtEpochMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun listSyncCandidates(ownerUserId: Long): List<TrackEntity> {
    val _sql: String =
        "SELECT * FROM tracks WHERE ownerUserId = ? AND (pendingDelete = 1 OR (recordingState = 'FINISHED' AND syncState != 'SYNCED')) ORDER BY startedAtEpochMs"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, ownerUserId)
        val _columnIndexOfOwnerUserId: Int = getColumnIndexOrThrow(_stmt, "ownerUserId")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "clientId")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfComment: Int = getColumnIndexOrThrow(_stmt, "comment")
        val _columnIndexOfStartedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "startedAtEpochMs")
        val _columnIndexOfEndedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "endedAtEpochMs")
        val _columnIndexOfDistanceMeters: Int = getColumnIndexOrThrow(_stmt, "distanceMeters")
        val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
        val _columnIndexOfAverageSpeed: Int = getColumnIndexOrThrow(_stmt, "averageSpeed")
        val _columnIndexOfMaxSpeed: Int = getColumnIndexOrThrow(_stmt, "maxSpeed")
        val _columnIndexOfPointsCount: Int = getColumnIndexOrThrow(_stmt, "pointsCount")
        val _columnIndexOfRecordingState: Int = getColumnIndexOrThrow(_stmt, "recordingState")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _columnIndexOfPendingDelete: Int = getColumnIndexOrThrow(_stmt, "pendingDelete")
        val _columnIndexOfLastSyncedSequence: Int = getColumnIndexOrThrow(_stmt, "lastSyncedSequence")
        val _columnIndexOfActiveSegmentStartedAtMs: Int = getColumnIndexOrThrow(_stmt,
            "activeSegmentStartedAtMs")
        val _columnIndexOfAccumulatedActiveMs: Int = getColumnIndexOrThrow(_stmt,
            "accumulatedActiveMs")
        val _columnIndexOfSyncError: Int = getColumnIndexOrThrow(_stmt, "syncError")
        val _columnIndexOfServerUpdatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt,
            "serverUpdatedAtEpochMs")
        val _result: MutableList<TrackEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TrackEntity
          val _tmpOwnerUserId: Long
          _tmpOwnerUserId = _stmt.getLong(_columnIndexOfOwnerUserId)
          val _tmpClientId: String
          _tmpClientId = _stmt.getText(_columnIndexOfClientId)
          val _tmpServerId: Long?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getLong(_columnIndexOfServerId)
          }
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpComment: String
          _tmpComment = _stmt.getText(_columnIndexOfComment)
          val _tmpStartedAtEpochMs: Long
          _tmpStartedAtEpochMs = _stmt.getLong(_columnIndexOfStartedAtEpochMs)
          val _tmpEndedAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfEndedAtEpochMs)) {
            _tmpEndedAtEpochMs = null
          } else {
            _tmpEndedAtEpochMs = _stmt.getLong(_columnIndexOfEndedAtEpochMs)
          }
          val _tmpDistanceMeters: Double
          _tmpDistanceMeters = _stmt.getDouble(_columnIndexOfDistanceMeters)
          val _tmpDurationSeconds: Long
          _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds)
          val _tmpAverageSpeed: Double
          _tmpAverageSpeed = _stmt.getDouble(_columnIndexOfAverageSpeed)
          val _tmpMaxSpeed: Double
          _tmpMaxSpeed = _stmt.getDouble(_columnIndexOfMaxSpeed)
          val _tmpPointsCount: Int
          _tmpPointsCount = _stmt.getLong(_columnIndexOfPointsCount).toInt()
          val _tmpRecordingState: String
          _tmpRecordingState = _stmt.getText(_columnIndexOfRecordingState)
          val _tmpSyncState: String
          _tmpSyncState = _stmt.getText(_columnIndexOfSyncState)
          val _tmpPendingDelete: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPendingDelete).toInt()
          _tmpPendingDelete = _tmp != 0
          val _tmpLastSyncedSequence: Int
          _tmpLastSyncedSequence = _stmt.getLong(_columnIndexOfLastSyncedSequence).toInt()
          val _tmpActiveSegmentStartedAtMs: Long?
          if (_stmt.isNull(_columnIndexOfActiveSegmentStartedAtMs)) {
            _tmpActiveSegmentStartedAtMs = null
          } else {
            _tmpActiveSegmentStartedAtMs = _stmt.getLong(_columnIndexOfActiveSegmentStartedAtMs)
          }
          val _tmpAccumulatedActiveMs: Long
          _tmpAccumulatedActiveMs = _stmt.getLong(_columnIndexOfAccumulatedActiveMs)
          val _tmpSyncError: String?
          if (_stmt.isNull(_columnIndexOfSyncError)) {
            _tmpSyncError = null
          } else {
            _tmpSyncError = _stmt.getText(_columnIndexOfSyncError)
          }
          val _tmpServerUpdatedAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfServerUpdatedAtEpochMs)) {
            _tmpServerUpdatedAtEpochMs = null
          } else {
            _tmpServerUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfServerUpdatedAtEpochMs)
          }
          _item = TrackEntity(_tmpOwnerUserId,_tmpClientId,_tmpServerId,_tmpName,_tmpComment,_tmpStartedAtEpochMs,_tmpEndedAtEpochMs,_tmpDistanceMeters,_tmpDurationSeconds,_tmpAverageSpeed,_tmpMaxSpeed,_tmpPointsCount,_tmpRecordingState,_tmpSyncState,_tmpPendingDelete,_tmpLastSyncedSequence,_tmpActiveSegmentStartedAtMs,_tmpAccumulatedActiveMs,_tmpSyncError,_tmpServerUpdatedAtEpochMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun listServerBackedTracks(ownerUserId: Long): List<TrackEntity> {
    val _sql: String = "SELECT * FROM tracks WHERE ownerUserId = ? AND serverId IS NOT NULL"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, ownerUserId)
        val _columnIndexOfOwnerUserId: Int = getColumnIndexOrThrow(_stmt, "ownerUserId")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "clientId")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfComment: Int = getColumnIndexOrThrow(_stmt, "comment")
        val _columnIndexOfStartedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "startedAtEpochMs")
        val _columnIndexOfEndedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "endedAtEpochMs")
        val _columnIndexOfDistanceMeters: Int = getColumnIndexOrThrow(_stmt, "distanceMeters")
        val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
        val _columnIndexOfAverageSpeed: Int = getColumnIndexOrThrow(_stmt, "averageSpeed")
        val _columnIndexOfMaxSpeed: Int = getColumnIndexOrThrow(_stmt, "maxSpeed")
        val _columnIndexOfPointsCount: Int = getColumnIndexOrThrow(_stmt, "pointsCount")
        val _columnIndexOfRecordingState: Int = getColumnIndexOrThrow(_stmt, "recordingState")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _columnIndexOfPendingDelete: Int = getColumnIndexOrThrow(_stmt, "pendingDelete")
        val _columnIndexOfLastSyncedSequence: Int = getColumnIndexOrThrow(_stmt, "lastSyncedSequence")
        val _columnIndexOfActiveSegmentStartedAtMs: Int = getColumnIndexOrThrow(_stmt,
            "activeSegmentStartedAtMs")
        val _columnIndexOfAccumulatedActiveMs: Int = getColumnIndexOrThrow(_stmt,
            "accumulatedActiveMs")
        val _columnIndexOfSyncError: Int = getColumnIndexOrThrow(_stmt, "syncError")
        val _columnIndexOfServerUpdatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt,
            "serverUpdatedAtEpochMs")
        val _result: MutableList<TrackEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TrackEntity
          val _tmpOwnerUserId: Long
          _tmpOwnerUserId = _stmt.getLong(_columnIndexOfOwnerUserId)
          val _tmpClientId: String
          _tmpClientId = _stmt.getText(_columnIndexOfClientId)
          val _tmpServerId: Long?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getLong(_columnIndexOfServerId)
          }
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpComment: String
          _tmpComment = _stmt.getText(_columnIndexOfComment)
          val _tmpStartedAtEpochMs: Long
          _tmpStartedAtEpochMs = _stmt.getLong(_columnIndexOfStartedAtEpochMs)
          val _tmpEndedAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfEndedAtEpochMs)) {
            _tmpEndedAtEpochMs = null
          } else {
            _tmpEndedAtEpochMs = _stmt.getLong(_columnIndexOfEndedAtEpochMs)
          }
          val _tmpDistanceMeters: Double
          _tmpDistanceMeters = _stmt.getDouble(_columnIndexOfDistanceMeters)
          val _tmpDurationSeconds: Long
          _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds)
          val _tmpAverageSpeed: Double
          _tmpAverageSpeed = _stmt.getDouble(_columnIndexOfAverageSpeed)
          val _tmpMaxSpeed: Double
          _tmpMaxSpeed = _stmt.getDouble(_columnIndexOfMaxSpeed)
          val _tmpPointsCount: Int
          _tmpPointsCount = _stmt.getLong(_columnIndexOfPointsCount).toInt()
          val _tmpRecordingState: String
          _tmpRecordingState = _stmt.getText(_columnIndexOfRecordingState)
          val _tmpSyncState: String
          _tmpSyncState = _stmt.getText(_columnIndexOfSyncState)
          val _tmpPendingDelete: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPendingDelete).toInt()
          _tmpPendingDelete = _tmp != 0
          val _tmpLastSyncedSequence: Int
          _tmpLastSyncedSequence = _stmt.getLong(_columnIndexOfLastSyncedSequence).toInt()
          val _tmpActiveSegmentStartedAtMs: Long?
          if (_stmt.isNull(_columnIndexOfActiveSegmentStartedAtMs)) {
            _tmpActiveSegmentStartedAtMs = null
          } else {
            _tmpActiveSegmentStartedAtMs = _stmt.getLong(_columnIndexOfActiveSegmentStartedAtMs)
          }
          val _tmpAccumulatedActiveMs: Long
          _tmpAccumulatedActiveMs = _stmt.getLong(_columnIndexOfAccumulatedActiveMs)
          val _tmpSyncError: String?
          if (_stmt.isNull(_columnIndexOfSyncError)) {
            _tmpSyncError = null
          } else {
            _tmpSyncError = _stmt.getText(_columnIndexOfSyncError)
          }
          val _tmpServerUpdatedAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfServerUpdatedAtEpochMs)) {
            _tmpServerUpdatedAtEpochMs = null
          } else {
            _tmpServerUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfServerUpdatedAtEpochMs)
          }
          _item = TrackEntity(_tmpOwnerUserId,_tmpClientId,_tmpServerId,_tmpName,_tmpComment,_tmpStartedAtEpochMs,_tmpEndedAtEpochMs,_tmpDistanceMeters,_tmpDurationSeconds,_tmpAverageSpeed,_tmpMaxSpeed,_tmpPointsCount,_tmpRecordingState,_tmpSyncState,_tmpPendingDelete,_tmpLastSyncedSequence,_tmpActiveSegmentStartedAtMs,_tmpAccumulatedActiveMs,_tmpSyncError,_tmpServerUpdatedAtEpochMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun listPoints(ownerUserId: Long, clientId: String):
      List<TrackPointEntity> {
    val _sql: String =
        "SELECT * FROM track_points WHERE ownerUserId = ? AND trackClientId = ? ORDER BY sequenceNumber"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, ownerUserId)
        _argIndex = 2
        _stmt.bindText(_argIndex, clientId)
        val _columnIndexOfOwnerUserId: Int = getColumnIndexOrThrow(_stmt, "ownerUserId")
        val _columnIndexOfTrackClientId: Int = getColumnIndexOrThrow(_stmt, "trackClientId")
        val _columnIndexOfSequenceNumber: Int = getColumnIndexOrThrow(_stmt, "sequenceNumber")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfAltitude: Int = getColumnIndexOrThrow(_stmt, "altitude")
        val _columnIndexOfAccuracy: Int = getColumnIndexOrThrow(_stmt, "accuracy")
        val _columnIndexOfSpeed: Int = getColumnIndexOrThrow(_stmt, "speed")
        val _columnIndexOfRecordedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "recordedAtEpochMs")
        val _columnIndexOfUploaded: Int = getColumnIndexOrThrow(_stmt, "uploaded")
        val _result: MutableList<TrackPointEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TrackPointEntity
          val _tmpOwnerUserId: Long
          _tmpOwnerUserId = _stmt.getLong(_columnIndexOfOwnerUserId)
          val _tmpTrackClientId: String
          _tmpTrackClientId = _stmt.getText(_columnIndexOfTrackClientId)
          val _tmpSequenceNumber: Int
          _tmpSequenceNumber = _stmt.getLong(_columnIndexOfSequenceNumber).toInt()
          val _tmpServerId: Long?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getLong(_columnIndexOfServerId)
          }
          val _tmpLatitude: Double
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          val _tmpLongitude: Double
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          val _tmpAltitude: Double?
          if (_stmt.isNull(_columnIndexOfAltitude)) {
            _tmpAltitude = null
          } else {
            _tmpAltitude = _stmt.getDouble(_columnIndexOfAltitude)
          }
          val _tmpAccuracy: Double?
          if (_stmt.isNull(_columnIndexOfAccuracy)) {
            _tmpAccuracy = null
          } else {
            _tmpAccuracy = _stmt.getDouble(_columnIndexOfAccuracy)
          }
          val _tmpSpeed: Double?
          if (_stmt.isNull(_columnIndexOfSpeed)) {
            _tmpSpeed = null
          } else {
            _tmpSpeed = _stmt.getDouble(_columnIndexOfSpeed)
          }
          val _tmpRecordedAtEpochMs: Long
          _tmpRecordedAtEpochMs = _stmt.getLong(_columnIndexOfRecordedAtEpochMs)
          val _tmpUploaded: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfUploaded).toInt()
          _tmpUploaded = _tmp != 0
          _item = TrackPointEntity(_tmpOwnerUserId,_tmpTrackClientId,_tmpSequenceNumber,_tmpServerId,_tmpLatitude,_tmpLongitude,_tmpAltitude,_tmpAccuracy,_tmpSpeed,_tmpRecordedAtEpochMs,_tmpUploaded)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observePoints(ownerUserId: Long, clientId: String): Flow<List<TrackPointEntity>> {
    val _sql: String =
        "SELECT * FROM track_points WHERE ownerUserId = ? AND trackClientId = ? ORDER BY sequenceNumber"
    return createFlow(__db, false, arrayOf("track_points")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, ownerUserId)
        _argIndex = 2
        _stmt.bindText(_argIndex, clientId)
        val _columnIndexOfOwnerUserId: Int = getColumnIndexOrThrow(_stmt, "ownerUserId")
        val _columnIndexOfTrackClientId: Int = getColumnIndexOrThrow(_stmt, "trackClientId")
        val _columnIndexOfSequenceNumber: Int = getColumnIndexOrThrow(_stmt, "sequenceNumber")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfAltitude: Int = getColumnIndexOrThrow(_stmt, "altitude")
        val _columnIndexOfAccuracy: Int = getColumnIndexOrThrow(_stmt, "accuracy")
        val _columnIndexOfSpeed: Int = getColumnIndexOrThrow(_stmt, "speed")
        val _columnIndexOfRecordedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "recordedAtEpochMs")
        val _columnIndexOfUploaded: Int = getColumnIndexOrThrow(_stmt, "uploaded")
        val _result: MutableList<TrackPointEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TrackPointEntity
          val _tmpOwnerUserId: Long
          _tmpOwnerUserId = _stmt.getLong(_columnIndexOfOwnerUserId)
          val _tmpTrackClientId: String
          _tmpTrackClientId = _stmt.getText(_columnIndexOfTrackClientId)
          val _tmpSequenceNumber: Int
          _tmpSequenceNumber = _stmt.getLong(_columnIndexOfSequenceNumber).toInt()
          val _tmpServerId: Long?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getLong(_columnIndexOfServerId)
          }
          val _tmpLatitude: Double
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          val _tmpLongitude: Double
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          val _tmpAltitude: Double?
          if (_stmt.isNull(_columnIndexOfAltitude)) {
            _tmpAltitude = null
          } else {
            _tmpAltitude = _stmt.getDouble(_columnIndexOfAltitude)
          }
          val _tmpAccuracy: Double?
          if (_stmt.isNull(_columnIndexOfAccuracy)) {
            _tmpAccuracy = null
          } else {
            _tmpAccuracy = _stmt.getDouble(_columnIndexOfAccuracy)
          }
          val _tmpSpeed: Double?
          if (_stmt.isNull(_columnIndexOfSpeed)) {
            _tmpSpeed = null
          } else {
            _tmpSpeed = _stmt.getDouble(_columnIndexOfSpeed)
          }
          val _tmpRecordedAtEpochMs: Long
          _tmpRecordedAtEpochMs = _stmt.getLong(_columnIndexOfRecordedAtEpochMs)
          val _tmpUploaded: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfUploaded).toInt()
          _tmpUploaded = _tmp != 0
          _item = TrackPointEntity(_tmpOwnerUserId,_tmpTrackClientId,_tmpSequenceNumber,_tmpServerId,_tmpLatitude,_tmpLongitude,_tmpAltitude,_tmpAccuracy,_tmpSpeed,_tmpRecordedAtEpochMs,_tmpUploaded)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getLastPoint(ownerUserId: Long, clientId: String): TrackPointEntity? {
    val _sql: String =
        "SELECT * FROM track_points WHERE ownerUserId = ? AND trackClientId = ? ORDER BY sequenceNumber DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, ownerUserId)
        _argIndex = 2
        _stmt.bindText(_argIndex, clientId)
        val _columnIndexOfOwnerUserId: Int = getColumnIndexOrThrow(_stmt, "ownerUserId")
        val _columnIndexOfTrackClientId: Int = getColumnIndexOrThrow(_stmt, "trackClientId")
        val _columnIndexOfSequenceNumber: Int = getColumnIndexOrThrow(_stmt, "sequenceNumber")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfAltitude: Int = getColumnIndexOrThrow(_stmt, "altitude")
        val _columnIndexOfAccuracy: Int = getColumnIndexOrThrow(_stmt, "accuracy")
        val _columnIndexOfSpeed: Int = getColumnIndexOrThrow(_stmt, "speed")
        val _columnIndexOfRecordedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "recordedAtEpochMs")
        val _columnIndexOfUploaded: Int = getColumnIndexOrThrow(_stmt, "uploaded")
        val _result: TrackPointEntity?
        if (_stmt.step()) {
          val _tmpOwnerUserId: Long
          _tmpOwnerUserId = _stmt.getLong(_columnIndexOfOwnerUserId)
          val _tmpTrackClientId: String
          _tmpTrackClientId = _stmt.getText(_columnIndexOfTrackClientId)
          val _tmpSequenceNumber: Int
          _tmpSequenceNumber = _stmt.getLong(_columnIndexOfSequenceNumber).toInt()
          val _tmpServerId: Long?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getLong(_columnIndexOfServerId)
          }
          val _tmpLatitude: Double
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          val _tmpLongitude: Double
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          val _tmpAltitude: Double?
          if (_stmt.isNull(_columnIndexOfAltitude)) {
            _tmpAltitude = null
          } else {
            _tmpAltitude = _stmt.getDouble(_columnIndexOfAltitude)
          }
          val _tmpAccuracy: Double?
          if (_stmt.isNull(_columnIndexOfAccuracy)) {
            _tmpAccuracy = null
          } else {
            _tmpAccuracy = _stmt.getDouble(_columnIndexOfAccuracy)
          }
          val _tmpSpeed: Double?
          if (_stmt.isNull(_columnIndexOfSpeed)) {
            _tmpSpeed = null
          } else {
            _tmpSpeed = _stmt.getDouble(_columnIndexOfSpeed)
          }
          val _tmpRecordedAtEpochMs: Long
          _tmpRecordedAtEpochMs = _stmt.getLong(_columnIndexOfRecordedAtEpochMs)
          val _tmpUploaded: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfUploaded).toInt()
          _tmpUploaded = _tmp != 0
          _result = TrackPointEntity(_tmpOwnerUserId,_tmpTrackClientId,_tmpSequenceNumber,_tmpServerId,_tmpLatitude,_tmpLongitude,_tmpAltitude,_tmpAccuracy,_tmpSpeed,_tmpRecordedAtEpochMs,_tmpUploaded)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getLastSequence(ownerUserId: Long, clientId: String): Int {
    val _sql: String =
        "SELECT COALESCE(MAX(sequenceNumber), -1) FROM track_points WHERE ownerUserId = ? AND trackClientId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, ownerUserId)
        _argIndex = 2
        _stmt.bindText(_argIndex, clientId)
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun listPendingPoints(
    ownerUserId: Long,
    clientId: String,
    limit: Int,
  ): List<TrackPointEntity> {
    val _sql: String =
        "SELECT * FROM track_points WHERE ownerUserId = ? AND trackClientId = ? AND uploaded = 0 ORDER BY sequenceNumber LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, ownerUserId)
        _argIndex = 2
        _stmt.bindText(_argIndex, clientId)
        _argIndex = 3
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfOwnerUserId: Int = getColumnIndexOrThrow(_stmt, "ownerUserId")
        val _columnIndexOfTrackClientId: Int = getColumnIndexOrThrow(_stmt, "trackClientId")
        val _columnIndexOfSequenceNumber: Int = getColumnIndexOrThrow(_stmt, "sequenceNumber")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfAltitude: Int = getColumnIndexOrThrow(_stmt, "altitude")
        val _columnIndexOfAccuracy: Int = getColumnIndexOrThrow(_stmt, "accuracy")
        val _columnIndexOfSpeed: Int = getColumnIndexOrThrow(_stmt, "speed")
        val _columnIndexOfRecordedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "recordedAtEpochMs")
        val _columnIndexOfUploaded: Int = getColumnIndexOrThrow(_stmt, "uploaded")
        val _result: MutableList<TrackPointEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TrackPointEntity
          val _tmpOwnerUserId: Long
          _tmpOwnerUserId = _stmt.getLong(_columnIndexOfOwnerUserId)
          val _tmpTrackClientId: String
          _tmpTrackClientId = _stmt.getText(_columnIndexOfTrackClientId)
          val _tmpSequenceNumber: Int
          _tmpSequenceNumber = _stmt.getLong(_columnIndexOfSequenceNumber).toInt()
          val _tmpServerId: Long?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getLong(_columnIndexOfServerId)
          }
          val _tmpLatitude: Double
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          val _tmpLongitude: Double
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          val _tmpAltitude: Double?
          if (_stmt.isNull(_columnIndexOfAltitude)) {
            _tmpAltitude = null
          } else {
            _tmpAltitude = _stmt.getDouble(_columnIndexOfAltitude)
          }
          val _tmpAccuracy: Double?
          if (_stmt.isNull(_columnIndexOfAccuracy)) {
            _tmpAccuracy = null
          } else {
            _tmpAccuracy = _stmt.getDouble(_columnIndexOfAccuracy)
          }
          val _tmpSpeed: Double?
          if (_stmt.isNull(_columnIndexOfSpeed)) {
            _tmpSpeed = null
          } else {
            _tmpSpeed = _stmt.getDouble(_columnIndexOfSpeed)
          }
          val _tmpRecordedAtEpochMs: Long
          _tmpRecordedAtEpochMs = _stmt.getLong(_columnIndexOfRecordedAtEpochMs)
          val _tmpUploaded: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfUploaded).toInt()
          _tmpUploaded = _tmp != 0
          _item = TrackPointEntity(_tmpOwnerUserId,_tmpTrackClientId,_tmpSequenceNumber,_tmpServerId,_tmpLatitude,_tmpLongitude,_tmpAltitude,_tmpAccuracy,_tmpSpeed,_tmpRecordedAtEpochMs,_tmpUploaded)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun pendingPointCount(ownerUserId: Long, clientId: String): Int {
    val _sql: String =
        "SELECT COUNT(*) FROM track_points WHERE ownerUserId = ? AND trackClientId = ? AND uploaded = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, ownerUserId)
        _argIndex = 2
        _stmt.bindText(_argIndex, clientId)
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun markFinishedTracksSyncPending(ownerUserId: Long): Int {
    val _sql: String =
        "UPDATE tracks SET syncState = 'SYNC_PENDING', syncError = NULL WHERE ownerUserId = ? AND recordingState = 'FINISHED' AND pendingDelete = 0 AND syncState != 'SYNCED'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, ownerUserId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteTrack(ownerUserId: Long, clientId: String) {
    val _sql: String = "DELETE FROM tracks WHERE ownerUserId = ? AND clientId = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, ownerUserId)
        _argIndex = 2
        _stmt.bindText(_argIndex, clientId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun markPointsUploaded(
    ownerUserId: Long,
    clientId: String,
    lastSequence: Int,
  ) {
    val _sql: String =
        "UPDATE track_points SET uploaded = 1 WHERE ownerUserId = ? AND trackClientId = ? AND sequenceNumber <= ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, ownerUserId)
        _argIndex = 2
        _stmt.bindText(_argIndex, clientId)
        _argIndex = 3
        _stmt.bindLong(_argIndex, lastSequence.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
