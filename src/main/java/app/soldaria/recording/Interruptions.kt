/*
 * Resolves tours still stored as RECORDING that the recorder is not writing. triage takes one
 * snapshot of them and turns each into a candidate holding its last save time and whether it is
 * worth keeping. planInterruptions gives each candidate a fate, and triage then deletes the tour,
 * finishes it, or marks it as the one asked about, before updating the question's notification
 * state and the tour list. fate judges a single tour, finish closes the asked-about one, and close
 * ends a tour at its last save and queues its upload.
 */
package app.soldaria.recording

import android.location.Location
import app.soldaria.SoldariaApp
import app.soldaria.data.TourEntity
import app.soldaria.data.TourStatus
import app.soldaria.data.TrackPointEntity
import app.soldaria.ui.PermissionNeed
import app.soldaria.ui.TourListSignal
import app.soldaria.ui.permissionGranted
import kotlinx.coroutines.flow.first

/** A tour with fewer fixes than this and no medium has nothing worth keeping. */
const val MIN_KEPT_POINTS = 3

/**
 * Touren, die noch als Aufnahme gelten, aber von keiner laufenden Aufnahme mehr geschrieben
 * werden: verwerfen, abschließen oder (höchstens eine) nachfragen, nach den Regeln in
 * Interruption.kt.
 */
object Interruptions {
    /**
     * One pass over the interrupted tours. Returns the tour that gets the question; with [dialogs]
     * false nobody is asked and the caller decides about it.
     */
    suspend fun triage(app: SoldariaApp, dialogs: Boolean = true): String? {
        val now = System.currentTimeMillis()
        // The tour being recorded right now also has status RECORDING; leaving it out keeps a live
        // recording from ever being triaged.
        val running = RecordingState.current.value?.tourId
        // first() takes a single snapshot of the tour list instead of collecting it.
        val tours = app.repository.allTours().first().filter { it.status == TourStatus.RECORDING && it.id != running }
        var asked: String? = null
        planInterruptions(tours.map { candidate(app, it) }, now, permissionGranted(app, PermissionNeed.LOCATION)).forEach { (tourId, fate) ->
            when (fate) {
                InterruptionFate.Discard -> app.repository.deleteTour(tourId)
                InterruptionFate.Close -> close(app, tourId)
                is InterruptionFate.Ask -> {
                    asked = tourId
                    // asked is set even when dialogs is false, so the caller still gets the tour
                    // although no question is shown.
                    if (dialogs) app.interruptionEffects.ask(fate, now)
                }
            }
        }
        // No asked tour means no open question, so any question left from an earlier pass is
        // cleared.
        if (asked == null) app.interruptionEffects.quiet()
        // Boot and update broadcasts only matter while a question is open.
        app.interruptionEffects.wake(asked != null)
        // Every triaged tour was deleted, finished or asked about, so the list changed whenever
        // there was at least one.
        if (tours.isNotEmpty()) TourListSignal.changed()
        return asked
    }

    /** The fate of [tour] on its own, without the other interrupted tours. */
    suspend fun fate(app: SoldariaApp, tour: TourEntity, now: Long = System.currentTimeMillis()): InterruptionFate {
        val c = candidate(app, tour)
        // Unlike triage, this judges the tour alone and checks the location permission afresh.
        return interruptionFate(c.lastSavedMs, now, c.keep, permissionGranted(app, PermissionNeed.LOCATION))
    }

    /** Ends the asked-about tour where it was last saved; the question is then answered. */
    suspend fun finish(app: SoldariaApp, tourId: String) {
        close(app, tourId)
        app.interruptionEffects.quiet()
        TourListSignal.changed()
    }

    /** A draft ending at its last save, handed to the upload. */
    private suspend fun close(app: SoldariaApp, tourId: String) {
        // A tour deleted in the meantime is neither finished nor uploaded.
        val tour = app.repository.tour(tourId) ?: return
        // The end time is the last save, not the present, and the length is recomputed from every
        // stored point.
        app.repository.finishTour(tourId, candidate(app, tour).lastSavedMs, trackLength(app.repository.points(tourId)))
        app.interruptionEffects.upload(tourId)
    }

    /**
     * The last save is derived from the tour's start, the offset of its last stored fix and the
     * time of its last medium.
     */
    private suspend fun candidate(app: SoldariaApp, tour: TourEntity): InterruptedCandidate {
        val points = app.repository.points(tour.id)
        val media = app.repository.mediaFlow(tour.id).first()
        return InterruptedCandidate(
            tour.id,
            tour.startMs,
            lastSavedMs(tour.startMs, points.lastOrNull()?.tOffsetS, media.lastOrNull()?.takenAtMs),
            keeps(points.size, media.isNotEmpty()),
        )
    }
}

/** Whether a tour with [points] fixes is worth keeping: enough for a line, or any medium. */
internal fun keeps(points: Int, hasMedia: Boolean) = hasMedia || points >= MIN_KEPT_POINTS

/** The length of the line through [points], in metres. */
internal fun trackLength(points: List<TrackPointEntity>) =
    points.zipWithNext { a, b -> meters(a.lat, a.lng, b.lat, b.lng) }.sum()

/**
 * distanceBetween writes its first result, the distance in metres, into the single slot of the
 * array.
 */
internal fun meters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double =
    FloatArray(1).also { Location.distanceBetween(lat1, lng1, lat2, lng2, it) }[0].toDouble()
