package ru.privarel.map.data

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = arrayOf("androidx.room.RoomProcessor"))
@Suppress(names = arrayOf("UNCHECKED_CAST", "DEPRECATION"))
class AppDatabase_Impl : AppDatabase() {
  private val trackDaoLazy: Lazy<TrackDao> = lazy {
    TrackDao_Impl(this@AppDatabase_Impl)
  }

  override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1,
        "00287409b0856165057b303c17f68729", "ba2fbc435e75f3f96062f5dd2339ea8a") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `tracks` (`ownerUserId` INTEGER NOT NULL, `clientId` TEXT NOT NULL, `serverId` INTEGER, `name` TEXT NOT NULL, `comment` TEXT NOT NULL, `startedAtEpochMs` INTEGER NOT NULL, `endedAtEpochMs` INTEGER, `distanceMeters` REAL NOT NULL, `durationSeconds` INTEGER NOT NULL, `averageSpeed` REAL NOT NULL, `maxSpeed` REAL NOT NULL, `pointsCount` INTEGER NOT NULL, `recordingState` TEXT NOT NULL, `syncState` TEXT NOT NULL, `pendingDelete` INTEGER NOT NULL, `lastSyncedSequence` INTEGER NOT NULL, `activeSegmentStartedAtMs` INTEGER, `accumulatedActiveMs` INTEGER NOT NULL, `syncError` TEXT, `serverUpdatedAtEpochMs` INTEGER, PRIMARY KEY(`ownerUserId`, `clientId`))")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_tracks_ownerUserId_clientId` ON `tracks` (`ownerUserId`, `clientId`)")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_tracks_ownerUserId_serverId` ON `tracks` (`ownerUserId`, `serverId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_tracks_ownerUserId_startedAtEpochMs` ON `tracks` (`ownerUserId`, `startedAtEpochMs`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `track_points` (`ownerUserId` INTEGER NOT NULL, `trackClientId` TEXT NOT NULL, `sequenceNumber` INTEGER NOT NULL, `serverId` INTEGER, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `altitude` REAL, `accuracy` REAL, `speed` REAL, `recordedAtEpochMs` INTEGER NOT NULL, `uploaded` INTEGER NOT NULL, PRIMARY KEY(`ownerUserId`, `trackClientId`, `sequenceNumber`), FOREIGN KEY(`ownerUserId`, `trackClientId`) REFERENCES `tracks`(`ownerUserId`, `clientId`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_track_points_ownerUserId_trackClientId` ON `track_points` (`ownerUserId`, `trackClientId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_track_points_ownerUserId_trackClientId_uploaded` ON `track_points` (`ownerUserId`, `trackClientId`, `uploaded`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '00287409b0856165057b303c17f68729')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `tracks`")
        connection.execSQL("DROP TABLE IF EXISTS `track_points`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsTracks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTracks.put("ownerUserId", TableInfo.Column("ownerUserId", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTracks.put("clientId", TableInfo.Column("clientId", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTracks.put("serverId", TableInfo.Column("serverId", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTracks.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTracks.put("comment", TableInfo.Column("comment", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTracks.put("startedAtEpochMs", TableInfo.Column("startedAtEpochMs", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTracks.put("endedAtEpochMs", TableInfo.Column("endedAtEpochMs", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTracks.put("distanceMeters", TableInfo.Column("distanceMeters", "REAL", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTracks.put("durationSeconds", TableInfo.Column("durationSeconds", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTracks.put("averageSpeed", TableInfo.Column("averageSpeed", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTracks.put("maxSpeed", TableInfo.Column("maxSpeed", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTracks.put("pointsCount", TableInfo.Column("pointsCount", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTracks.put("recordingState", TableInfo.Column("recordingState", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTracks.put("syncState", TableInfo.Column("syncState", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTracks.put("pendingDelete", TableInfo.Column("pendingDelete", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTracks.put("lastSyncedSequence", TableInfo.Column("lastSyncedSequence", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTracks.put("activeSegmentStartedAtMs",
            TableInfo.Column("activeSegmentStartedAtMs", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTracks.put("accumulatedActiveMs", TableInfo.Column("accumulatedActiveMs", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTracks.put("syncError", TableInfo.Column("syncError", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTracks.put("serverUpdatedAtEpochMs", TableInfo.Column("serverUpdatedAtEpochMs",
            "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTracks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTracks: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesTracks.add(TableInfo.Index("index_tracks_ownerUserId_clientId", true,
            listOf("ownerUserId", "clientId"), listOf("ASC", "ASC")))
        _indicesTracks.add(TableInfo.Index("index_tracks_ownerUserId_serverId", true,
            listOf("ownerUserId", "serverId"), listOf("ASC", "ASC")))
        _indicesTracks.add(TableInfo.Index("index_tracks_ownerUserId_startedAtEpochMs", false,
            listOf("ownerUserId", "startedAtEpochMs"), listOf("ASC", "ASC")))
        val _infoTracks: TableInfo = TableInfo("tracks", _columnsTracks, _foreignKeysTracks,
            _indicesTracks)
        val _existingTracks: TableInfo = TableInfo.read(connection, "tracks")
        if (!_infoTracks.equals(_existingTracks)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |tracks(ru.privarel.map.data.TrackEntity).
              | Expected:
              |""".trimMargin() + _infoTracks + """
              |
              | Found:
              |""".trimMargin() + _existingTracks)
        }
        val _columnsTrackPoints: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTrackPoints.put("ownerUserId", TableInfo.Column("ownerUserId", "INTEGER", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackPoints.put("trackClientId", TableInfo.Column("trackClientId", "TEXT", true, 2,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackPoints.put("sequenceNumber", TableInfo.Column("sequenceNumber", "INTEGER",
            true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackPoints.put("serverId", TableInfo.Column("serverId", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackPoints.put("latitude", TableInfo.Column("latitude", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackPoints.put("longitude", TableInfo.Column("longitude", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackPoints.put("altitude", TableInfo.Column("altitude", "REAL", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackPoints.put("accuracy", TableInfo.Column("accuracy", "REAL", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackPoints.put("speed", TableInfo.Column("speed", "REAL", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackPoints.put("recordedAtEpochMs", TableInfo.Column("recordedAtEpochMs", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackPoints.put("uploaded", TableInfo.Column("uploaded", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTrackPoints: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysTrackPoints.add(TableInfo.ForeignKey("tracks", "CASCADE", "NO ACTION",
            listOf("ownerUserId", "trackClientId"), listOf("ownerUserId", "clientId")))
        val _indicesTrackPoints: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesTrackPoints.add(TableInfo.Index("index_track_points_ownerUserId_trackClientId",
            false, listOf("ownerUserId", "trackClientId"), listOf("ASC", "ASC")))
        _indicesTrackPoints.add(TableInfo.Index("index_track_points_ownerUserId_trackClientId_uploaded",
            false, listOf("ownerUserId", "trackClientId", "uploaded"), listOf("ASC", "ASC", "ASC")))
        val _infoTrackPoints: TableInfo = TableInfo("track_points", _columnsTrackPoints,
            _foreignKeysTrackPoints, _indicesTrackPoints)
        val _existingTrackPoints: TableInfo = TableInfo.read(connection, "track_points")
        if (!_infoTrackPoints.equals(_existingTrackPoints)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |track_points(ru.privarel.map.data.TrackPointEntity).
              | Expected:
              |""".trimMargin() + _infoTrackPoints + """
              |
              | Found:
              |""".trimMargin() + _existingTrackPoints)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "tracks", "track_points")
  }

  public override fun clearAllTables() {
    super.performClear(true, "tracks", "track_points")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(TrackDao::class, TrackDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun trackDao(): TrackDao = trackDaoLazy.value
}
