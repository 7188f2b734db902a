/*
 * Concrete database behind SoldariaDb: it hands out one lazily built TourDao and gives Room the
 * open delegate that creates, drops and checks the four tables tours, track_points,
 * travel_mode_changes and media. On a fresh file createAllTables builds the schema and stores the
 * identity hash in room_master_table. After creation or migration, onValidateSchema compares each
 * table as read from SQLite with the expected columns and indices and stops at the first mismatch.
 * The invalidation tracker and clearAllTables list the same four tables, so a new table has to be
 * added to every one of these lists together.
 */
package app.soldaria.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

public class SoldariaDb_Impl : SoldariaDb() {
  /**
   * Built on the first tourDao() call and then reused, so every caller shares one DAO; Kotlin's
   * default lazy is synchronized, so concurrent first calls still build only one.
   */
  private val _tourDao: Lazy<TourDao> = lazy {
    TourDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The version 7 must equal the @Database version, and the first hash must equal the value
    // inserted into room_master_table in createAllTables, since both describe the same schema.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(7, "1ae1602f431023ddff3357d376d79545", "362f806b165d5fb3b72fdc243a207886") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Columns left nullable here, such as title, endMs, serverId, autoTitle and tourType, read
        // back as null for rows that never set them; this column list must stay identical to the
        // expected map in onValidateSchema.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `tours` (`id` TEXT NOT NULL, `title` TEXT, `description` TEXT, `startMs` INTEGER NOT NULL, `endMs` INTEGER, `zone` TEXT NOT NULL, `status` TEXT NOT NULL, `serverId` TEXT, `error` TEXT, `distanceM` REAL NOT NULL, `travelModeAuto` INTEGER NOT NULL, `autoTitle` TEXT, `tourType` TEXT, PRIMARY KEY(`id`))")
        // AUTOINCREMENT keeps point ids rising and never reuses one after a deletion; speedMps is
        // the only nullable column, so rows written before migration 5→6 added it read as null.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `track_points` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `tourId` TEXT NOT NULL, `lng` REAL NOT NULL, `lat` REAL NOT NULL, `ele` REAL NOT NULL, `tOffsetS` REAL NOT NULL, `accuracyM` REAL NOT NULL, `speedMps` REAL)")
        // No foreign keys link these tables, so the tourId indexes only speed up per-tour lookups;
        // removing a tour leaves its points, mode changes and media in place unless they are
        // deleted separately.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_track_points_tourId` ON `track_points` (`tourId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `travel_mode_changes` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `tourId` TEXT NOT NULL, `tOffsetS` REAL NOT NULL, `travelMode` TEXT NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_travel_mode_changes_tourId` ON `travel_mode_changes` (`tourId`)")
        // The primary key is (tourId, id), so one medium id may recur across tours but only once
        // per tour; validation expects tourId at key position 1 and id at 2.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `media` (`id` TEXT NOT NULL, `tourId` TEXT NOT NULL, `type` TEXT NOT NULL, `file` TEXT NOT NULL, `takenAtMs` INTEGER NOT NULL, `anchorLng` REAL, `anchorLat` REAL, `uploadStatus` TEXT NOT NULL, `caption` TEXT, PRIMARY KEY(`tourId`, `id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_media_tourId` ON `media` (`tourId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE lets a rerun of createAllTables after dropAllTables overwrite row 42
        // instead of failing on the existing key.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '1ae1602f431023ddff3357d376d79545')")
      }

      // Drops only the four data tables and leaves room_master_table; with the destructive
      // fallback in SoldariaDb.build, createAllTables then recreates everything empty and rewrites
      // the hash.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `tours`")
        connection.execSQL("DROP TABLE IF EXISTS `track_points`")
        connection.execSQL("DROP TABLE IF EXISTS `travel_mode_changes`")
        connection.execSQL("DROP TABLE IF EXISTS `media`")
      }

      // No seed rows are inserted when the database is first created.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Starts change tracking on each open, so observers see writes to the four tables listed
        // in createInvalidationTracker.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Removes full-text-search sync triggers before the migrations from SoldariaDb.build run.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks the tables in the order tours, track_points, travel_mode_changes, media; the first
      // mismatch returns at once, so later tables are not compared.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsTours: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Arguments are name, type affinity, not-null flag, primary key position (1-based, 0 when
        // outside the key) and default value; for example, title is TEXT, nullable and at position
        // 0.
        _columnsTours.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTours.put("title", TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTours.put("description", TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTours.put("startMs", TableInfo.Column("startMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTours.put("endMs", TableInfo.Column("endMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTours.put("zone", TableInfo.Column("zone", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTours.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTours.put("serverId", TableInfo.Column("serverId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTours.put("error", TableInfo.Column("error", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTours.put("distanceM", TableInfo.Column("distanceM", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTours.put("travelModeAuto", TableInfo.Column("travelModeAuto", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTours.put("autoTitle", TableInfo.Column("autoTitle", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTours.put("tourType", TableInfo.Column("tourType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTours: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTours: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTours: TableInfo = TableInfo("tours", _columnsTours, _foreignKeysTours, _indicesTours)
        val _existingTours: TableInfo = read(connection, "tours")
        // Any difference, such as a migration adding tourType as NOT NULL while this map expects
        // it nullable, returns false with both table descriptions for the open to report.
        if (!_infoTours.equals(_existingTours)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |tours(app.soldaria.data.TourEntity).
              | Expected:
              |${_infoTours}
              | Found:
              |${_existingTours}
              """.trimMargin())
        }
        // Expected shape of track_points; id is key position 1, and the types must match the
        // CREATE TABLE in createAllTables.
        val _columnsTrackPoints: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTrackPoints.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackPoints.put("tourId", TableInfo.Column("tourId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackPoints.put("lng", TableInfo.Column("lng", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackPoints.put("lat", TableInfo.Column("lat", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackPoints.put("ele", TableInfo.Column("ele", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackPoints.put("tOffsetS", TableInfo.Column("tOffsetS", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackPoints.put("accuracyM", TableInfo.Column("accuracyM", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrackPoints.put("speedMps", TableInfo.Column("speedMps", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTrackPoints: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTrackPoints: MutableSet<TableInfo.Index> = mutableSetOf()
        // Expects the non-unique ascending tourId index, so dropping or renaming that index in a
        // migration fails validation.
        _indicesTrackPoints.add(TableInfo.Index("index_track_points_tourId", false, listOf("tourId"), listOf("ASC")))
        val _infoTrackPoints: TableInfo = TableInfo("track_points", _columnsTrackPoints, _foreignKeysTrackPoints, _indicesTrackPoints)
        val _existingTrackPoints: TableInfo = read(connection, "track_points")
        if (!_infoTrackPoints.equals(_existingTrackPoints)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |track_points(app.soldaria.data.TrackPointEntity).
              | Expected:
              |${_infoTrackPoints}
              | Found:
              |${_existingTrackPoints}
              """.trimMargin())
        }
        // Expected shape of travel_mode_changes, with travelMode required as TEXT.
        val _columnsTravelModeChanges: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTravelModeChanges.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTravelModeChanges.put("tourId", TableInfo.Column("tourId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTravelModeChanges.put("tOffsetS", TableInfo.Column("tOffsetS", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTravelModeChanges.put("travelMode", TableInfo.Column("travelMode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTravelModeChanges: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTravelModeChanges: MutableSet<TableInfo.Index> = mutableSetOf()
        // Same tourId index check as for track_points.
        _indicesTravelModeChanges.add(TableInfo.Index("index_travel_mode_changes_tourId", false, listOf("tourId"), listOf("ASC")))
        val _infoTravelModeChanges: TableInfo = TableInfo("travel_mode_changes", _columnsTravelModeChanges, _foreignKeysTravelModeChanges, _indicesTravelModeChanges)
        val _existingTravelModeChanges: TableInfo = read(connection, "travel_mode_changes")
        if (!_infoTravelModeChanges.equals(_existingTravelModeChanges)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |travel_mode_changes(app.soldaria.data.TravelModeChangeEntity).
              | Expected:
              |${_infoTravelModeChanges}
              | Found:
              |${_existingTravelModeChanges}
              """.trimMargin())
        }
        // Expected shape of media; every column except anchorLng, anchorLat and caption is NOT
        // NULL.
        val _columnsMedia: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMedia.put("id", TableInfo.Column("id", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedia.put("tourId", TableInfo.Column("tourId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedia.put("type", TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedia.put("file", TableInfo.Column("file", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedia.put("takenAtMs", TableInfo.Column("takenAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedia.put("anchorLng", TableInfo.Column("anchorLng", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedia.put("anchorLat", TableInfo.Column("anchorLat", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedia.put("uploadStatus", TableInfo.Column("uploadStatus", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedia.put("caption", TableInfo.Column("caption", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMedia: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMedia: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesMedia.add(TableInfo.Index("index_media_tourId", false, listOf("tourId"), listOf("ASC")))
        val _infoMedia: TableInfo = TableInfo("media", _columnsMedia, _foreignKeysMedia, _indicesMedia)
        val _existingMedia: TableInfo = read(connection, "media")
        if (!_infoMedia.equals(_existingMedia)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |media(app.soldaria.data.MediumEntity).
              | Expected:
              |${_infoMedia}
              | Found:
              |${_existingMedia}
              """.trimMargin())
        }
        // Reached only when all four tables match exactly.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // No FTS shadow tables or views exist, so both maps stay empty and only the four base tables
    // are tracked.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "tours", "track_points", "travel_mode_changes", "media")
  }

  public override fun clearAllTables() {
    // Deletes the rows of the four tables but keeps the schema; false says there are no foreign
    // keys to handle, which matches the empty foreign key sets validated above.
    super.performClear(false, "tours", "track_points", "travel_mode_changes", "media")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    // Maps TourDao to the converter classes that TourDao_Impl reports as required.
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(TourDao::class, TourDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    // Empty because there are no auto-migration specs, so each upgrade relies on the manual
    // migrations or the destructive fallback in SoldariaDb.build.
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    // Also empty, for the same reason.
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the single lazily built DAO instance.
   */
  public override fun tourDao(): TourDao = _tourDao.value
}
