/*
 * Implements TourDao on Room's runtime API. Every insert goes through an EntityInsertAdapter that
 * binds an entity's fields into its INSERT. Every single-statement write goes through __execute.
 * Every read binds the tour id, steps through the rows and builds entities from columns looked up
 * by name. Suspend methods run in performSuspending: writes in a transaction, reads read-only.
 * Flow methods run their block in createFlow over the listed tables. All enum columns pass through
 * one EnumConverter as text.
 */
package app.soldaria.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Written in the form of Room's generated Kotlin (no annotation processor runs). Each @Query
 * reads or writes through a prepared statement with bound parameters; the Flows rerun when one of
 * the named tables changes.
 */
public class TourDao_Impl(
  __db: RoomDatabase,
) : TourDao {
  /**
   * Database that every statement runs on; set once in init.
   */
  private val __db: RoomDatabase

  /**
   * One insert adapter per entity type. Each pairs an INSERT with a bind that fills placeholders
   * 1..n in that INSERT's column order.
   */
  private val __insertAdapterOfTourEntity: EntityInsertAdapter<TourEntity>

  private val __insertAdapterOfTrackPointEntity: EntityInsertAdapter<TrackPointEntity>

  private val __insertAdapterOfMediumEntity: EntityInsertAdapter<MediumEntity>

  private val __insertAdapterOfTravelModeChangeEntity: EntityInsertAdapter<TravelModeChangeEntity>

  /**
   * One converter for all enum columns: the from* methods turn an enum into the stored text, and
   * the to* methods turn that text back.
   */
  private val __enumConverter: EnumConverter = EnumConverter()
  init {
    this.__db = __db
    this.__insertAdapterOfTourEntity = object : EntityInsertAdapter<TourEntity>() {
      // OR ABORT makes a duplicate id fail the insert with an exception rather than overwrite the
      // existing tour.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `tours` (`id`,`title`,`description`,`startMs`,`endMs`,`zone`,`status`,`serverId`,`error`,`distanceM`,`travelModeAuto`,`autoTitle`,`tourType`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: TourEntity) {
        statement.bindText(1, entity.id)
        __bindTextOrNull(statement, 2, entity.title)
        __bindTextOrNull(statement, 3, entity.description)
        statement.bindLong(4, entity.startMs)
        val _tmpEndMs: Long? = entity.endMs
        // endMs is nullable, so a tour without an end stores NULL in column 5.
        if (_tmpEndMs == null) statement.bindNull(5) else statement.bindLong(5, _tmpEndMs)
        statement.bindText(6, entity.zone)
        statement.bindText(7, __enumConverter.fromStatus(entity.status))
        __bindTextOrNull(statement, 8, entity.serverId)
        __bindTextOrNull(statement, 9, entity.error)
        statement.bindDouble(10, entity.distanceM)
        // Booleans are stored as 1 or 0; the reader treats any non-zero value as true.
        statement.bindLong(11, if (entity.travelModeAuto) 1L else 0L)
        __bindTextOrNull(statement, 12, entity.autoTitle)
        __bindTextOrNull(statement, 13, entity.tourType)
      }
    }
    this.__insertAdapterOfTrackPointEntity = object : EntityInsertAdapter<TrackPointEntity>() {
      // nullif(?, 0) turns an id of 0 into NULL, which leaves the id to the database; any other id
      // is inserted as given.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `track_points` (`id`,`tourId`,`lng`,`lat`,`ele`,`tOffsetS`,`accuracyM`,`speedMps`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: TrackPointEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.tourId)
        statement.bindDouble(3, entity.lng)
        statement.bindDouble(4, entity.lat)
        statement.bindDouble(5, entity.ele)
        statement.bindDouble(6, entity.tOffsetS)
        // Floats are widened to Double for binding and narrowed back with toFloat when points are
        // read.
        statement.bindDouble(7, entity.accuracyM.toDouble())
        val _tmpSpeedMps: Float? = entity.speedMps
        // A missing speed is stored as NULL, not as 0.
        if (_tmpSpeedMps == null) statement.bindNull(8) else statement.bindDouble(8, _tmpSpeedMps.toDouble())
      }
    }
    this.__insertAdapterOfMediumEntity = object : EntityInsertAdapter<MediumEntity>() {
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `media` (`id`,`tourId`,`type`,`file`,`takenAtMs`,`anchorLng`,`anchorLat`,`uploadStatus`,`caption`) VALUES (?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MediumEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.tourId)
        statement.bindText(3, entity.type)
        statement.bindText(4, entity.file)
        statement.bindLong(5, entity.takenAtMs)
        val _tmpAnchorLng: Double? = entity.anchorLng
        if (_tmpAnchorLng == null) statement.bindNull(6) else statement.bindDouble(6, _tmpAnchorLng)
        val _tmpAnchorLat: Double? = entity.anchorLat
        if (_tmpAnchorLat == null) statement.bindNull(7) else statement.bindDouble(7, _tmpAnchorLat)
        // Upload status is stored as converter text and read back with toUpload.
        statement.bindText(8, __enumConverter.fromUpload(entity.uploadStatus))
        __bindTextOrNull(statement, 9, entity.caption)
      }
    }
    this.__insertAdapterOfTravelModeChangeEntity = object : EntityInsertAdapter<TravelModeChangeEntity>() {
      // Same nullif rule as track points: an id of 0 lets the database choose the id.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `travel_mode_changes` (`id`,`tourId`,`tOffsetS`,`travelMode`) VALUES (nullif(?, 0),?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: TravelModeChangeEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.tourId)
        statement.bindDouble(3, entity.tOffsetS)
        statement.bindText(4, __enumConverter.fromTravelMode(entity.travelMode))
      }
    }
  }

  /**
   * The arguments are readOnly = false and inTransaction = true, so the insert runs in a write
   * transaction. A thrown abort rolls it back and reaches the caller.
   */
  public override suspend fun insertTour(tour: TourEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTourEntity.insert(_connection, tour)
  }

  /**
   * The whole list goes in one transaction, so if one point aborts, none of them stays.
   */
  public override suspend fun insertPoints(points: List<TrackPointEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTrackPointEntity.insert(_connection, points)
  }

  public override suspend fun insertMedium(medium: MediumEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMediumEntity.insert(_connection, medium)
  }

  public override suspend fun insertTravelModeChange(change: TravelModeChangeEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTravelModeChangeEntity.insert(_connection, change)
  }

  public override fun allTours(): Flow<List<TourEntity>> {
    val _sql: String = "SELECT * FROM tours ORDER BY startMs DESC"
    // Watches only the tours table; the block reruns after each change to it and emits a fresh
    // list.
    return createFlow(__db, false, arrayOf("tours")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<TourEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__entityStatementConverter_appSoldariaDataTourEntity(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun tourFlow(tourId: String): Flow<TourEntity?> {
    val _sql: String = "SELECT * FROM tours WHERE id = ?"
    return createFlow(__db, false, arrayOf("tours")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, tourId)
        // Only the first row is read; no row gives null.
        if (_stmt.step()) __entityStatementConverter_appSoldariaDataTourEntity(_stmt) else null
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun tour(tourId: String): TourEntity? {
    val _sql: String = "SELECT * FROM tours WHERE id = ?"
    // The arguments are readOnly = true and inTransaction = false: a plain read with no write
    // lock.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, tourId)
        if (_stmt.step()) __entityStatementConverter_appSoldariaDataTourEntity(_stmt) else null
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun points(tourId: String): List<TrackPointEntity> {
    val _sql: String = "SELECT * FROM track_points WHERE tourId = ? ORDER BY id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, tourId)
        // Column indices are looked up once, by name, before the loop; a missing column throws
        // before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTourId: Int = getColumnIndexOrThrow(_stmt, "tourId")
        val _columnIndexOfLng: Int = getColumnIndexOrThrow(_stmt, "lng")
        val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
        val _columnIndexOfEle: Int = getColumnIndexOrThrow(_stmt, "ele")
        val _columnIndexOfTOffsetS: Int = getColumnIndexOrThrow(_stmt, "tOffsetS")
        val _columnIndexOfAccuracyM: Int = getColumnIndexOrThrow(_stmt, "accuracyM")
        val _columnIndexOfSpeedMps: Int = getColumnIndexOrThrow(_stmt, "speedMps")
        val _result: MutableList<TrackPointEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(TrackPointEntity(
            _stmt.getLong(_columnIndexOfId),
            _stmt.getText(_columnIndexOfTourId),
            _stmt.getDouble(_columnIndexOfLng),
            _stmt.getDouble(_columnIndexOfLat),
            _stmt.getDouble(_columnIndexOfEle),
            _stmt.getDouble(_columnIndexOfTOffsetS),
            _stmt.getDouble(_columnIndexOfAccuracyM).toFloat(),
            if (_stmt.isNull(_columnIndexOfSpeedMps)) null else _stmt.getDouble(_columnIndexOfSpeedMps).toFloat(),
          ))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun mediaFlow(tourId: String): Flow<List<MediumEntity>> {
    val _sql: String = "SELECT * FROM media WHERE tourId = ? ORDER BY takenAtMs"
    // Watches only the media table. __readMedia closes the statement it is given, so each rerun
    // prepares a new one.
    return createFlow(__db, false, arrayOf("media")) { _connection -> __readMedia(_connection.prepare(_sql), tourId) }
  }

  public override suspend fun media(tourId: String): List<MediumEntity> {
    val _sql: String = "SELECT * FROM media WHERE tourId = ? ORDER BY takenAtMs"
    // Uses the same reader as mediaFlow, run once.
    return performSuspending(__db, true, false) { _connection -> __readMedia(_connection.prepare(_sql), tourId) }
  }

  /**
   * All arguments go through __execute as text, in placeholder order; a null title or description
   * writes NULL.
   */
  public override suspend fun updateTexts(tourId: String, title: String?, description: String?): Unit =
      __execute("UPDATE tours SET title = ?, description = ? WHERE id = ?", title, description, tourId)

  public override suspend fun setMediumCaption(tourId: String, mediumId: String, caption: String): Unit =
      __execute("UPDATE media SET caption = ? WHERE tourId = ? AND id = ?", caption, tourId, mediumId)

  public override suspend fun deleteMedium(tourId: String, mediumId: String): Unit =
      __execute("DELETE FROM media WHERE tourId = ? AND id = ?", tourId, mediumId)

  public override suspend fun deleteTour(tourId: String): Unit = __execute("DELETE FROM tours WHERE id = ?", tourId)

  public override suspend fun deletePoints(tourId: String): Unit = __execute("DELETE FROM track_points WHERE tourId = ?", tourId)

  public override suspend fun deleteTravelModeChanges(tourId: String): Unit =
      __execute("DELETE FROM travel_mode_changes WHERE tourId = ?", tourId)

  public override suspend fun deleteMedia(tourId: String): Unit = __execute("DELETE FROM media WHERE tourId = ?", tourId)

  /**
   * __execute binds only text, so endMs and distanceM are passed as their decimal strings, for
   * example 90000 as "90000" and 1234.5 as "1234.5".
   */
  public override suspend fun finishTour(tourId: String, status: TourStatus, endMs: Long, distanceM: Double): Unit =
      __execute("UPDATE tours SET status = ?, endMs = ?, distanceM = ? WHERE id = ?",
          __enumConverter.fromStatus(status), endMs.toString(), distanceM.toString(), tourId)

  /**
   * title is bound twice: once for autoTitle and once as COALESCE's fallback. With title NULL and
   * "Morning ride" given, both columns become "Morning ride". With title already "Mine", only
   * autoTitle changes.
   */
  public override suspend fun setAutoTitle(tourId: String, title: String): Unit =
      __execute("UPDATE tours SET autoTitle = ?, title = COALESCE(title, ?) WHERE id = ?", title, title, tourId)

  public override suspend fun travelModeChanges(tourId: String): List<TravelModeChangeEntity> {
    val _sql: String = "SELECT * FROM travel_mode_changes WHERE tourId = ? ORDER BY tOffsetS"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, tourId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTOffsetS: Int = getColumnIndexOrThrow(_stmt, "tOffsetS")
        val _columnIndexOfTravelMode: Int = getColumnIndexOrThrow(_stmt, "travelMode")
        val _result: MutableList<TravelModeChangeEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(TravelModeChangeEntity(
            _stmt.getLong(_columnIndexOfId),
            tourId,
            _stmt.getDouble(_columnIndexOfTOffsetS),
            __enumConverter.toTravelMode(_stmt.getText(_columnIndexOfTravelMode)),
          ))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun setUploadState(tourId: String, status: TourStatus, serverId: String?, error: String?): Unit =
      __execute("UPDATE tours SET status = ?, serverId = ?, error = ? WHERE id = ?", __enumConverter.fromStatus(status), serverId, error, tourId)

  public override suspend fun setMediaUploadStatus(tourId: String, status: MediumUploadStatus): Unit =
      __execute("UPDATE media SET uploadStatus = ? WHERE tourId = ?", __enumConverter.fromUpload(status), tourId)

  // One write statement; the arguments are bound in order, null as NULL.
  private suspend fun __execute(_sql: String, vararg _args: String?): Unit = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // Placeholders count from 1, hence _i + 1.
      _args.forEachIndexed { _i, _arg -> __bindTextOrNull(_stmt, _i + 1, _arg) }
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  private fun __bindTextOrNull(statement: SQLiteStatement, index: Int, value: String?) {
    if (value == null) statement.bindNull(index) else statement.bindText(index, value)
  }

  /**
   * Takes ownership of the statement passed in: it binds the tour id as placeholder 1, reads every
   * row and closes the statement in finally.
   */
  private fun __readMedia(_stmt: SQLiteStatement, tourId: String): List<MediumEntity> {
    try {
      _stmt.bindText(1, tourId)
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfTourId: Int = getColumnIndexOrThrow(_stmt, "tourId")
      val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
      val _columnIndexOfFile: Int = getColumnIndexOrThrow(_stmt, "file")
      val _columnIndexOfTakenAtMs: Int = getColumnIndexOrThrow(_stmt, "takenAtMs")
      val _columnIndexOfAnchorLng: Int = getColumnIndexOrThrow(_stmt, "anchorLng")
      val _columnIndexOfAnchorLat: Int = getColumnIndexOrThrow(_stmt, "anchorLat")
      val _columnIndexOfUploadStatus: Int = getColumnIndexOrThrow(_stmt, "uploadStatus")
      val _columnIndexOfCaption: Int = getColumnIndexOrThrow(_stmt, "caption")
      val _result: MutableList<MediumEntity> = mutableListOf()
      while (_stmt.step()) {
        _result.add(MediumEntity(
          _stmt.getText(_columnIndexOfId),
          _stmt.getText(_columnIndexOfTourId),
          _stmt.getText(_columnIndexOfType),
          _stmt.getText(_columnIndexOfFile),
          _stmt.getLong(_columnIndexOfTakenAtMs),
          if (_stmt.isNull(_columnIndexOfAnchorLng)) null else _stmt.getDouble(_columnIndexOfAnchorLng),
          if (_stmt.isNull(_columnIndexOfAnchorLat)) null else _stmt.getDouble(_columnIndexOfAnchorLat),
          __enumConverter.toUpload(_stmt.getText(_columnIndexOfUploadStatus)),
          if (_stmt.isNull(_columnIndexOfCaption)) null else _stmt.getText(_columnIndexOfCaption),
        ))
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Builds a TourEntity from the current row of a SELECT * FROM tours. Columns are looked up by
   * name, so the column order of the table does not matter.
   */
  private fun __entityStatementConverter_appSoldariaDataTourEntity(statement: SQLiteStatement): TourEntity {
    // Looks the column up on every call and maps SQL NULL to null. The !! below throws
    // NullPointerException if id, zone or status is NULL.
    fun text(name: String): String? = getColumnIndexOrThrow(statement, name).let { if (statement.isNull(it)) null else statement.getText(it) }
    val _columnIndexOfEndMs: Int = getColumnIndexOrThrow(statement, "endMs")
    return TourEntity(
      text("id")!!,
      text("title"),
      text("description"),
      statement.getLong(getColumnIndexOrThrow(statement, "startMs")),
      if (statement.isNull(_columnIndexOfEndMs)) null else statement.getLong(_columnIndexOfEndMs),
      text("zone")!!,
      __enumConverter.toStatus(text("status")!!),
      text("serverId"),
      text("error"),
      statement.getDouble(getColumnIndexOrThrow(statement, "distanceM")),
      statement.getLong(getColumnIndexOrThrow(statement, "travelModeAuto")).toInt() != 0,
      text("autoTitle"),
      text("tourType"),
    )
  }

  /**
   * Lists the Room type converters this DAO needs: none, since enums go through its own
   * EnumConverter.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
