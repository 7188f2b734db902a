package app.soldaria.upload

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf

import app.soldaria.R
import app.soldaria.SoldariaApp
import app.soldaria.data.MediumEntity
import app.soldaria.data.STRONG_ACCURACY_M
import app.soldaria.data.TourEntity
import app.soldaria.data.TourStatus
import app.soldaria.data.TrackPointEntity
import app.soldaria.data.TravelModeChangeEntity
import app.soldaria.recording.ActivityInterpretation
import app.soldaria.ui.TourListSignal
import app.soldaria.ui.uiLanguage

import java.io.IOException
import java.time.Duration
import java.time.Instant

import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Laedt eine fertige Tour hoch: Manifest, Strecke als GPX und Medien in einem Aufruf.
 * Die Tour geht auf UPLOADING, dann UPLOADED mit ihrer Server-ID; ein endgueltiger Fehler
 * ([isFinalUploadError]) setzt FAILED mit [uploadErrorText], alle anderen versuchen es spaeter.
 */
class UploadWorker(context: Context, parameter: WorkerParameters) : CoroutineWorker(context, parameter) {

  override suspend fun doWork(): Result {
    val app = applicationContext as SoldariaApp
    val tourId = inputData.getString(INPUT_TOUR_ID)!!
    val repository = app.repository
    // A tour deleted in the meantime has nothing left to upload.
    val tour = repository.tour(tourId) ?: return Result.success()
    val points = repository.points(tourId)
    if (points.size < 2) {
      repository.setUploadState(tourId, TourStatus.FAILED, tour.serverId, TourIssue.TOO_FEW_POINTS.store())
      return Result.success()
    }
    repository.setUploadState(tourId, TourStatus.UPLOADING, tour.serverId, null)
    val media = repository.media(tourId)
    val manifest = uploadManifest(tour, points, repository.travelModeChanges(tourId), media, app.uiLanguage())
    val dateien = mapOf<String, RequestBody>(TRACK_FILE to trackGpx(tour, points).toRequestBody()) +
      media.mapIndexed { i, m ->
        val datei = repository.mediumFile(m)
        // The notification moves on when a file starts streaming.
        m.file to UploadBody(datei.length()) { zeige(app, tourId, i + 1, media.size); datei.inputStream() }
      }
    zeige(app, tourId, 0, 0)
    return try {
      repository.markUploaded(tourId, app.apiClient.upload(manifest, dateien))
      TourListSignal.changed()
      Result.success()
    } catch (e: ApiError) {
      if (!isFinalUploadError(e.status)) return Result.retry()
      repository.setUploadState(tourId, TourStatus.FAILED, tour.serverId, uploadErrorText(e.status, e.detail))
      Result.failure()
    } catch (e: IOException) {
      // Offline or cut off: later, once the network is back.
      Result.retry()
    } finally {
      app.getSystemService(NotificationManager::class.java)!!.cancel(tourId.hashCode())
    }
  }

  companion object {
    const val INPUT_TOUR_ID = "tourId"
    private const val CHANNEL = "upload"

    /** Je Tour ein Lauf; ein erneuter Start laesst einen eingereihten oder laufenden bestehen. */
    fun start(context: Context, tourId: String) {
      val antrag = OneTimeWorkRequestBuilder<UploadWorker>()
        .setInputData(workDataOf(INPUT_TOUR_ID to tourId))
        .setConstraints(Constraints(requiredNetworkType = NetworkType.CONNECTED))
        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, Duration.ofSeconds(30))
        .build()
      WorkManager.getInstance(context).enqueueUniqueWork("upload-$tourId", ExistingWorkPolicy.KEEP, antrag)
    }

    /** Fortschritt auf dem Upload-Kanal: Medium [fertig] von [gesamt]; 0 von 0 ist der Beginn. */
    private fun zeige(context: Context, tourId: String, fertig: Int, gesamt: Int) {
      val manager = context.getSystemService(NotificationManager::class.java)!!
      manager.createNotificationChannel(
        NotificationChannel(CHANNEL, context.getString(R.string.record_channel_upload), NotificationManager.IMPORTANCE_LOW)
          .apply { description = context.getString(R.string.record_channel_upload_hint) },
      )
      val text = if (gesamt == 0) context.getString(R.string.record_notify_upload_start)
        else context.getString(R.string.record_notify_upload_progress, fertig, gesamt)
      manager.notify(
        tourId.hashCode(),
        Notification.Builder(context, CHANNEL)
          .setSmallIcon(android.R.drawable.stat_sys_upload)
          .setContentTitle(context.getString(R.string.record_notify_upload_title))
          .setContentText(text)
          .setProgress(gesamt, fertig, gesamt == 0)
          .setOngoing(true)
          .build(),
      )
    }
  }
}

/**
 * Client-4xx replies that the worker treats as final instead of retrying: a malformed
 * body (400), an expired login (401), rejected credentials/permissions (403), an
 * oversized GPX (413).
 */
fun isFinalUploadError(status: Int): Boolean =
  status in setOf(400, 401, 403, 413)

/**
 * The error text stored for a failed upload.
 *
 * A 401 always maps to an expired session.  Otherwise the server's own text wins when
 * it is not blank; failing that, the bare status is stored.
 */
fun uploadErrorText(status: Int, serverText: String?): String =
  if (status == 401) TourIssue.SESSION_EXPIRED.store() else serverText?.ifBlank { null }
    ?: TourIssue.HTTP_STATUS.store(status.toString())

/** Name der Strecke im Upload. */
internal const val TRACK_FILE = "track.gpx"

/**
 * Das Manifest einer Tour: Sprache nach [textLanguage], Zeit als ISO-Zeitpunkte in der Zone der
 * Tour, geglaettete Moduswechsel, schwache Punkte (ungenauer als [STRONG_ACCURACY_M]) als (lng, lat).
 */
fun uploadManifest(
  tour: TourEntity,
  points: List<TrackPointEntity>,
  changes: List<TravelModeChangeEntity>,
  media: List<MediumEntity>,
  uiLanguage: String?,
): UploadManifest {
  val endS = points.last().tOffsetS
  return UploadManifest(
    clientTourId = tour.id,
    title = tour.title,
    description = tour.description,
    language = textLanguage(tour, uiLanguage),
    time = ManifestTime(iso(tour.startMs), iso(tour.endMs ?: (tour.startMs + (endS * 1000).toLong())), tour.zone),
    segments = ActivityInterpretation.smooth(changes, endS).map { ManifestSegment(it.tOffsetS, it.travelMode.key) },
    trackFile = TRACK_FILE,
    travelModesAuto = tour.travelModeAuto,
    weakPoints = points.filter { it.accuracyM > STRONG_ACCURACY_M }.map { listOf(it.lng, it.lat) },
    tourType = tour.tourType,
    media = media.map {
      ManifestMedium(it.id, it.type, it.file, iso(it.takenAtMs),
        it.anchorLng?.let { lng -> it.anchorLat?.let { lat -> listOf(lng, lat) } }, it.caption)
    },
  )
}

private fun iso(ms: Long) = Instant.ofEpochMilli(ms).toString()

/** Die Punkte als GPX 1.1; die Zeit jedes Punkts ist Beginn plus sein Offset. */
internal fun trackGpx(tour: TourEntity, points: List<TrackPointEntity>): String = buildString {
  append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" creator=\"Soldaria\"><trk><trkseg>")
  points.forEach {
    append("<trkpt lat=\"${it.lat}\" lon=\"${it.lng}\"><ele>${it.ele}</ele>")
    append("<time>${iso(tour.startMs + (it.tOffsetS * 1000).toLong())}</time></trkpt>")
  }
  append("</trkseg></trk></gpx>\n")
}
