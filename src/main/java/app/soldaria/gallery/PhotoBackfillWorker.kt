package app.soldaria.gallery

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

import app.soldaria.SoldariaApp
import app.soldaria.tracker.describeTours
import app.soldaria.tracker.hideProgress
import app.soldaria.tracker.showImportNotification
import app.soldaria.tracker.showProgress
import app.soldaria.upload.TrackerImport

import java.time.Duration

/**
 * This counts runs, not retries. A value of 4 means the fourth run is the first to report.
 */
private const val MAX_ATTEMPTS_BEFORE_NOTICE = 4

/**
 * Ergänzt die Fotos zu einer bereits fertigen Tour.
 *
 * Der Worker wartet auf Netz, prüft Anmeldung, Einstellung und die
 * Berechtigung zum Lesen der Galerie und lädt die zur Tour passenden
 * Fotos hoch. Scheitert die Suche oder der Upload, wird es später erneut
 * versucht.
 */
class PhotoBackfillWorker(context: Context, parameter: WorkerParameters) :
    CoroutineWorker(context, parameter) {

    override suspend fun doWork(): Result {
        // Missing prerequisites end with success, so WorkManager does not retry.
        val app = applicationContext as? SoldariaApp ?: return Result.success()
        val tourId = inputData.getString(INPUT_TOUR_ID) ?: return Result.success()
        val importId = inputData.getString(INPUT_IMPORT_ID)

        if (!app.settings.currentAccount().loggedIn) return Result.success()

        val automatisch = app.settings.currentAccount().autoPhotos
        if (!automatisch || !canReadGallery(app)) {
            // Ohne Erlaubnis nichts holen, die Tour aber trotzdem melden.
            return report(app, tourId, importId, 0)
        }

        // Any throwable becomes null, which is kept apart from an empty list. Only null leads to a
        // retry.
        val photos = try {
            findMatchingPhotos(app, tourId)
        } catch (e: Throwable) {
            null
        }

        if (photos == null) {
            // Suche fehlgeschlagen: einen späteren Anlauf nehmen.
            return spaeter(app, tourId, importId)
        }
        // No matching photos is a final outcome. It is reported with zero and never retried.
        if (photos.isEmpty()) return report(app, tourId, importId, 0)

        val tour = alsImport(tourId, importId)
        val title = describeTours(app, listOf(tour))?.first ?: ""
        showProgress(app, title, 0, photos.size)

        val geschafft = try {
            uploadPhotos(app, tourId, photos) { gelegt, gesamt ->
                showProgress(app, title, gelegt, gesamt)
            }
        } catch (e: Throwable) {
            0
        }
        hideProgress(app)

        // Zero uploaded, including a thrown upload, counts as failure. Any partial upload of at
        // least one photo ends the work as success.
        return if (geschafft != 0) report(app, tourId, importId, geschafft)
        else spaeter(app, tourId, importId)
    }

    /**
     * Fordert einen neuen Anlauf an; erst nach mehreren gescheiterten
     * Anläufen wird die Tour zusätzlich ohne Fotos gemeldet.
     */
    private suspend fun spaeter(
        app: SoldariaApp,
        tourId: String,
        importId: String?,
    ): Result {
        // runAttemptCount starts at 0, so runs one to three only retry. From the fourth run on,
        // every failed run also reports the tour without photos and still retries, so the notice
        // can repeat.
        if (runAttemptCount + 1 < MAX_ATTEMPTS_BEFORE_NOTICE) return Result.retry()
        report(app, tourId, importId, 0)
        return Result.retry()
    }

    /** Minimaler Import-Eintrag für die Beschreibung der Tour. */
    private fun alsImport(tourId: String, importId: String?): TrackerImport =
        TrackerImport(importId ?: "", "", "done", tourId, null)

    private suspend fun report(
        app: SoldariaApp,
        tourId: String,
        importId: String?,
        photos: Int,
    ): Result {
        val tour = alsImport(tourId, importId)
        // Without a description, nothing is shown and the work ends as success.
        val (title, extra) = describeTours(app, listOf(tour), photos)
            ?: return Result.success()
        val gewesen = showImportNotification(app, title, extra)
        // The import is marked seen only when a notification was shown and an import id exists. A
        // failing call is ignored, and the work still succeeds.
        if (gewesen && importId != null) {
            try { app.apiClient.trackerImportsSeen(listOf(importId)) } catch (_: Throwable) {}
        }
        return Result.success()
    }

    companion object {
        const val INPUT_TOUR_ID = "tourId"
        const val INPUT_IMPORT_ID = "importId"

        /** Je Tour nur ein Lauf; ein erneuter Start lässt einen bereits
         *  eingereihten Worker bestehen. */
        fun start(context: Context, tourId: String, importId: String? = null) {
            val antrag = OneTimeWorkRequestBuilder<PhotoBackfillWorker>()
                .setInputData(workDataOf(INPUT_TOUR_ID to tourId, INPUT_IMPORT_ID to importId))
                .setConstraints(
                    Constraints(requiredNetworkType = NetworkType.CONNECTED),
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, Duration.ofSeconds(30))
                .build()
            // The unique name per tour with KEEP drops a new request while one for the same tour
            // is still queued or running.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "photo-backfill-$tourId",
                ExistingWorkPolicy.KEEP,
                antrag,
            )
        }
    }
}
