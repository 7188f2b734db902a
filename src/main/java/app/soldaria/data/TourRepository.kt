package app.soldaria.data

import androidx.room.withTransaction
import java.io.File
import kotlinx.coroutines.flow.Flow

/**
 * Lokale Touren mit Punkten und Medien. Die Mediendateien einer Tour liegen in ihrem eigenen
 * Ordner unter media/ im Dateiordner der App; MediumEntity.file ist der Pfad darin.
 */
class TourRepository(private val db: SoldariaDb, private val filesDir: File) {
    private val dao = db.tourDao()

    fun allTours(): Flow<List<TourEntity>> = dao.allTours()

    fun tourFlow(tourId: String): Flow<TourEntity?> = dao.tourFlow(tourId)

    suspend fun tour(tourId: String): TourEntity? = dao.tour(tourId)

    /** Medien nach Aufnahmezeit, das jüngste zuletzt. */
    fun mediaFlow(tourId: String): Flow<List<MediumEntity>> = dao.mediaFlow(tourId)

    /** Trackpunkte in Aufnahme-Reihenfolge. */
    suspend fun points(tourId: String): List<TrackPointEntity> = dao.points(tourId)

    /** Medien nach Aufnahmezeit. */
    suspend fun media(tourId: String): List<MediumEntity> = dao.media(tourId)

    /** Moduswechsel nach Beginn. */
    suspend fun travelModeChanges(tourId: String): List<TravelModeChangeEntity> = dao.travelModeChanges(tourId)

    /** Setzt den Upload-Zustand; [error] ist ein gespeicherter TourIssue oder Servertext. */
    suspend fun setUploadState(tourId: String, status: TourStatus, serverId: String?, error: String?) =
        dao.setUploadState(tourId, status, serverId, error)

    /** Hochgeladen: die Tour trägt ihre Server-ID, ihre Medien gelten als hochgeladen. */
    suspend fun markUploaded(tourId: String, serverId: String) = db.withTransaction {
        dao.setUploadState(tourId, TourStatus.UPLOADED, serverId, null)
        dao.setMediaUploadStatus(tourId, MediumUploadStatus.UPLOADED)
    }

    /** Ordner der Mediendateien einer Tour. */
    fun photoDir(tourId: String): File = File(filesDir, "media/$tourId")

    fun mediumFile(medium: MediumEntity): File = File(photoDir(medium.tourId), medium.file)

    suspend fun createTour(tour: TourEntity) = dao.insertTour(tour)

    suspend fun addPoints(points: List<TrackPointEntity>) = dao.insertPoints(points)

    suspend fun addTravelModeChange(change: TravelModeChangeEntity) = dao.insertTravelModeChange(change)

    /** Beendet die Aufnahme: die Tour wird ein Entwurf mit Ende und Strecke. */
    suspend fun finishTour(tourId: String, endMs: Long, distanceM: Double) =
        dao.finishTour(tourId, TourStatus.DRAFT, endMs, distanceM)

    /** Der Ortsname als Vorgabe-Titel; ein schon gesetzter Titel bleibt. */
    suspend fun setAutoTitle(tourId: String, title: String) = dao.setAutoTitle(tourId, title)

    suspend fun updateTexts(tourId: String, title: String?, description: String?) =
        dao.updateTexts(tourId, title, description)

    /** Löscht die Tour mit Punkten, Wechseln, Medien und ihrem Dateiordner. */
    suspend fun deleteTour(tourId: String) {
        db.withTransaction {
            dao.deletePoints(tourId)
            dao.deleteTravelModeChanges(tourId)
            dao.deleteMedia(tourId)
            dao.deleteTour(tourId)
        }
        photoDir(tourId).deleteRecursively()
    }

    suspend fun setMediumCaption(tourId: String, mediumId: String, caption: String) =
        dao.setMediumCaption(tourId, mediumId, caption)

    /** Löscht das Medium und seine Datei. */
    suspend fun deleteMedium(tourId: String, mediumId: String) {
        val medium = dao.media(tourId).firstOrNull { it.id == mediumId } ?: return
        dao.deleteMedium(tourId, mediumId)
        mediumFile(medium).delete()
    }

    /** @param anchor (Länge, Breite) oder null. */
    suspend fun registerPhoto(tourId: String, relative: String, takenAtMs: Long, anchor: Pair<Double, Double>?) =
        register(tourId, "photo", relative, takenAtMs, anchor)

    suspend fun registerVideo(tourId: String, relative: String, takenAtMs: Long, anchor: Pair<Double, Double>?) =
        register(tourId, "video", relative, takenAtMs, anchor)

    // Die neue ID ist "m" plus die nächste freie Nummer der Tour.
    private suspend fun register(tourId: String, type: String, relative: String, takenAtMs: Long, anchor: Pair<Double, Double>?) =
        db.withTransaction {
            val id = "m" + nextMediumNumber(dao.media(tourId).map { it.id })
            dao.insertMedium(MediumEntity(id, tourId, type, relative, takenAtMs, anchor?.first, anchor?.second))
        }
}

/**
 * Nächste Mediums-Nummer: größte Zahl hinter dem Präfix "m" unter den
 * vorhandenen IDs plus eins; 1, wenn keine ID eine solche Zahl trägt.
 */
fun nextMediumNumber(vorhandeneIds: List<String>): Int =
    vorhandeneIds
        .mapNotNull { it.removePrefix("m").toIntOrNull() }
        .maxOrNull()
        ?.plus(1) ?: 1
