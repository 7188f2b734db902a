/*
 * Declares the Room queries for tours, their track points, travel-mode changes and media. Inserts
 * add rows, Flow queries emit again when their table changes, and suspend queries read once. Rows
 * in the other tables belong to a tour only through their tourId column.
 */
package app.soldaria.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/**
 * Touren, ihre Trackpunkte und Medien. Es gibt keine Fremdschlüssel: wer eine Tour löscht,
 * löscht ihre Zeilen in den anderen Tabellen selbst.
 */
@Dao
interface TourDao {
    @Insert suspend fun insertTour(tour: TourEntity)

    @Insert suspend fun insertPoints(points: List<TrackPointEntity>)

    @Insert suspend fun insertMedium(medium: MediumEntity)

    @Insert suspend fun insertTravelModeChange(change: TravelModeChangeEntity)

    /**
     * Newest tour first.
     */
    @Query("SELECT * FROM tours ORDER BY startMs DESC")
    fun allTours(): Flow<List<TourEntity>>

    /**
     * Emits null while no tour has this id, for example after deleteTour.
     */
    @Query("SELECT * FROM tours WHERE id = :tourId")
    fun tourFlow(tourId: String): Flow<TourEntity?>

    @Query("SELECT * FROM tours WHERE id = :tourId")
    suspend fun tour(tourId: String): TourEntity?

    // Aufnahme-Reihenfolge: die id wächst mit jedem Einfügen.
    @Query("SELECT * FROM track_points WHERE tourId = :tourId ORDER BY id")
    suspend fun points(tourId: String): List<TrackPointEntity>

    // Nach Aufnahmezeit, das jüngste Medium zuletzt.
    @Query("SELECT * FROM media WHERE tourId = :tourId ORDER BY takenAtMs")
    fun mediaFlow(tourId: String): Flow<List<MediumEntity>>

    @Query("SELECT * FROM media WHERE tourId = :tourId ORDER BY takenAtMs")
    suspend fun media(tourId: String): List<MediumEntity>

    /**
     * Both texts are overwritten; passing null clears one.
     */
    @Query("UPDATE tours SET title = :title, description = :description WHERE id = :tourId")
    suspend fun updateTexts(tourId: String, title: String?, description: String?)

    /**
     * Media are always addressed by tourId and id together, never by id alone.
     */
    @Query("UPDATE media SET caption = :caption WHERE tourId = :tourId AND id = :mediumId")
    suspend fun setMediumCaption(tourId: String, mediumId: String, caption: String)

    @Query("DELETE FROM media WHERE tourId = :tourId AND id = :mediumId")
    suspend fun deleteMedium(tourId: String, mediumId: String)

    @Query("DELETE FROM tours WHERE id = :tourId")
    suspend fun deleteTour(tourId: String)

    @Query("DELETE FROM track_points WHERE tourId = :tourId")
    suspend fun deletePoints(tourId: String)

    @Query("DELETE FROM travel_mode_changes WHERE tourId = :tourId")
    suspend fun deleteTravelModeChanges(tourId: String)

    @Query("DELETE FROM media WHERE tourId = :tourId")
    suspend fun deleteMedia(tourId: String)

    @Query("UPDATE tours SET status = :status, endMs = :endMs, distanceM = :distanceM WHERE id = :tourId")
    suspend fun finishTour(tourId: String, status: TourStatus, endMs: Long, distanceM: Double)

    // Der Titel folgt nur, solange niemand einen gesetzt hat.
    @Query("UPDATE tours SET autoTitle = :title, title = COALESCE(title, :title) WHERE id = :tourId")
    suspend fun setAutoTitle(tourId: String, title: String)

    /**
     * Ascending tOffsetS.
     */
    @Query("SELECT * FROM travel_mode_changes WHERE tourId = :tourId ORDER BY tOffsetS")
    suspend fun travelModeChanges(tourId: String): List<TravelModeChangeEntity>

    /**
     * Writes status, serverId and error in one statement; null clears serverId or error.
     */
    @Query("UPDATE tours SET status = :status, serverId = :serverId, error = :error WHERE id = :tourId")
    suspend fun setUploadState(tourId: String, status: TourStatus, serverId: String?, error: String?)

    /**
     * Sets the same status on every medium of the tour in one go.
     */
    @Query("UPDATE media SET uploadStatus = :status WHERE tourId = :tourId")
    suspend fun setMediaUploadStatus(tourId: String, status: MediumUploadStatus)
}
