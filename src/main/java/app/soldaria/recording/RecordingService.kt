/*
 * Records one tour per service instance in the foreground. The first start command either creates
 * a tour or reopens an interrupted one. GPS fixes then arrive on the main looper, and each one
 * updates the ActiveRecording, which publish spreads to RecordingState, the record surfaces and
 * the notification. Fixes gather in unflushed and flush writes them under the fair writes mutex,
 * while handed counts the fixes already given to a write that has not finished, so none is written
 * twice. A stop removes updates, flushes, then finishes or deletes the tour and stops the service.
 */
package app.soldaria.recording

import android.annotation.SuppressLint
import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import app.soldaria.MainActivity
import app.soldaria.R
import app.soldaria.SoldariaApp
import app.soldaria.data.TourEntity
import app.soldaria.data.TourStatus
import app.soldaria.data.TourType
import app.soldaria.data.TrackPointEntity
import app.soldaria.data.TravelMode
import app.soldaria.data.TravelModeChangeEntity
import app.soldaria.naming.AndroidGeocoder
import app.soldaria.ui.AppFormats
import app.soldaria.ui.TourListSignal
import app.soldaria.upload.UploadWorker
import app.soldaria.widget.RecordSurfaces
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Nimmt eine Tour im Vordergrund auf: legt sie an oder nimmt eine unterbrochene wieder auf,
 * sammelt die Ortungen des Geräts, schreibt sie in den Speicher und meldet den Stand über
 * [RecordingState]. Beenden behält die Tour als Entwurf oder verwirft sie, wenn sie nichts hat.
 */
class RecordingService : Service(), LocationListener {
    private val app get() = application as SoldariaApp

    // Fixes, flushes and the state are all handled on the main thread, one after another.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** Store writes, in the order they were handed over (the mutex is fair). */
    private val writes = Mutex()

    /** Fixes handed to a write that has not finished yet. */
    private var handed = 0
    /**
     * Only the first start command that is not a stop begins a recording; later starts on a live
     * service are ignored, even for another tour or type.
     */
    private var started = false

    /** True for a new tour until its first fix has been handed to the geocoder. */
    private var naming = false
    /**
     * The language tag and units are read once, on first use, and then kept for the service's
     * life.
     */
    private val formats by lazy { AppFormats.of(getString(R.string.shared_language_tag), app.settings.lastAccount.units) }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A stop also works before begin has run: end then finds no recording and just stops the
        // service.
        if (intent?.action == ACTION_STOP) {
            end()
        } else if (!started) {
            // A tour id in the intent means resume; without one, a new tour of the given type is
            // created.
            begin(intent?.getStringExtra(EXTRA_TOUR_ID), TourType.fromKey(intent?.getStringExtra(EXTRA_TYPE)))
        }
        // An interrupted tour is resolved by Interruptions, not by a restart.
        return START_NOT_STICKY
    }

    @SuppressLint("MissingPermission") // the permission is asked before any start
    private fun begin(resumeId: String?, type: TourType) {
        started = true
        // The foreground notice goes up at once with zero distance, before any store work; publish
        // replaces it once the recording is known.
        ServiceCompat.startForeground(
            this, NOTICE_RECORDING, notice(System.currentTimeMillis(), 0.0),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION,
        )
        scope.launch {
            // Creating or reopening holds the write lock, so it is stored before any point write
            // queued after it.
            val recording = writes.withLock { if (resumeId == null) create(type) else reopen(resumeId) }
            if (recording == null) {
                // reopen gave null because the tour row is gone, so the service stops without ever
                // asking for fixes.
                stopSelf()
                return@launch
            }
            // A resumed tour answers the open question.
            if (resumeId != null) app.interruptionEffects.quiet()
            // Published before updates are requested, so the first fix finds a current recording
            // instead of being dropped.
            publish(recording)
            // A minimum distance of 0 delivers fixes by time alone, about every FIX_INTERVAL_MS,
            // on the main looper like the rest of the state handling.
            locations().requestLocationUpdates(LocationManager.GPS_PROVIDER, FIX_INTERVAL_MS, 0f, this@RecordingService, mainLooper)
        }
    }

    private suspend fun create(type: TourType): ActiveRecording {
        // Fix offsets are measured from this startMs.
        val recording = ActiveRecording(UUID.randomUUID().toString(), System.currentTimeMillis(), startMode(type), type)
        // Published before the row exists, so a triage running meanwhile never takes it for interrupted.
        RecordingState.publish(recording)
        app.repository.createTour(
            TourEntity(recording.tourId, null, null, recording.startMs, null, ZoneId.systemDefault().id, TourStatus.RECORDING, tourType = type.key),
        )
        app.repository.addTravelModeChange(TravelModeChangeEntity(tourId = recording.tourId, tOffsetS = 0.0, travelMode = recording.travelMode))
        // Only a new tour gets the automatic title; a reopened one keeps its own.
        naming = true
        return recording
    }

    /** The interrupted tour as it was stored; null if it is gone. */
    private suspend fun reopen(tourId: String): ActiveRecording? {
        val tour = app.repository.tour(tourId) ?: return null
        val points = app.repository.points(tourId)
        val type = TourType.fromKey(tour.tourType)
        // Distance, count, last point and track are rebuilt from the stored points, so the next
        // fix's step continues from the last saved one.
        return ActiveRecording(
            tourId, tour.startMs, startMode(type), type,
            distanceM = trackLength(points),
            pointCount = points.size,
            lastPoint = points.lastOrNull()?.let { RawPoint(it.lng, it.lat, it.ele, it.tOffsetS, it.accuracyM, it.speedMps) },
            track = points.map { TrackPoint(it.lng, it.lat) },
        )
    }

    override fun onLocationChanged(location: Location) {
        // Fixes that arrive while no recording is published are dropped.
        val now = RecordingState.current.value ?: return
        // The offset is in seconds since the tour's start: a fix taken 90 500 ms after startMs
        // gets 90.5.
        val fix = RawPoint(
            location.longitude, location.latitude, location.altitude,
            (location.time - now.startMs) / 1000.0,
            location.accuracy,
            if (location.hasSpeed()) location.speed else null,
        )
        // The first fix of a new tour adds 0; each later fix adds the straight distance from the
        // one before.
        val step = now.lastPoint?.let { meters(it.lat, it.lng, fix.lat, fix.lng) } ?: 0.0
        // now is the state before this fix, so the batch check below counts the fix with + 1: with
        // FLUSH_POINTS at 10, the tenth gathered fix triggers the write.
        publish(
            now.copy(
                distanceM = now.distanceM + step,
                pointCount = now.pointCount + 1,
                lastPoint = fix,
                track = now.track + TrackPoint(fix.lng, fix.lat),
                position = fix,
                unflushed = now.unflushed + fix,
            ),
        )
        // naming is true only until the first fix of a new tour reaches this line.
        if (naming) name(now.tourId, fix)
        // While the map shows, it draws the unflushed fixes itself, so they are written in batches.
        if (!RecordingState.mapVisible || now.unflushed.size + 1 >= FLUSH_POINTS) flush()
    }

    /** Stamps the place of the first fix as the tour's default title. */
    private fun name(tourId: String, fix: RawPoint) {
        // Cleared before the lookup starts, so fixes that arrive during geocoding start no second
        // lookup.
        naming = false
        scope.launch(Dispatchers.IO) {
            // A null place name leaves the title alone; the title write takes the write lock, like
            // the point writes do.
            AndroidGeocoder(app).placeName(fix.lat, fix.lng)?.let { writes.withLock { app.repository.setAutoTitle(tourId, it) } }
        }
    }

    /** Writes the fixes not yet handed over; [ActiveRecording.flushes] counts up once they are stored. */
    private fun flush() {
        val now = RecordingState.current.value ?: return
        // unflushed still holds fixes already handed to an unfinished write, and dropping handed
        // skips them: with 12 unflushed and 10 handed, the batch is the last 2.
        val batch = now.unflushed.drop(handed)
        if (batch.isEmpty()) return
        // Counted before the write runs, so a flush on the next fix does not hand over the same
        // fixes again.
        handed += batch.size
        scope.launch {
            writes.withLock {
                app.repository.addPoints(batch.map { TrackPointEntity(0, now.tourId, it.lng, it.lat, it.ele, it.tOffsetS, it.accuracyM, it.speedMps) })
            }
            handed -= batch.size
            // Writes finish in the order they were handed over, so the stored batch is the front
            // of unflushed and is dropped from there; flushes counts each finished write.
            RecordingState.current.value?.let { publish(it.copy(unflushed = it.unflushed.drop(batch.size), flushes = it.flushes + 1)) }
        }
    }

    private fun end() {
        // Updates stop first, so no fix arrives after the final flush.
        locations().removeUpdates(this)
        val now = RecordingState.current.value ?: return stopSelf()
        // The last fixes queue their write on the fair mutex before the finish below asks for it,
        // so they are stored before the tour is finished or deleted.
        flush()
        scope.launch {
            // The tour is kept when pointCount, which includes unflushed fixes, reaches
            // MIN_KEPT_POINTS, or when it has any medium.
            val kept = keeps(now.pointCount, app.repository.mediaFlow(now.tourId).first().isNotEmpty())
            writes.withLock {
                // A kept tour ends now, with the distance taken from memory; otherwise its row is
                // deleted.
                if (kept) app.repository.finishTour(now.tourId, System.currentTimeMillis(), now.distanceM)
                else app.repository.deleteTour(now.tourId)
            }
            // A kept tour is handed to the upload, as a finished interrupted one is.
            if (kept) UploadWorker.start(this@RecordingService, now.tourId)
            // The running recording is cleared before the surfaces refresh, so they no longer show
            // one.
            RecordingState.finish(FinishOutcome(now.tourId, kept))
            RecordSurfaces.refresh(this@RecordingService)
            TourListSignal.changed()
            // Removing the foreground notice first leaves the discarded notice as the only one
            // shown.
            ServiceCompat.stopForeground(this@RecordingService, ServiceCompat.STOP_FOREGROUND_REMOVE)
            if (!kept) discarded()
            stopSelf()
        }
    }

    override fun onDestroy() {
        locations().removeUpdates(this)
        // Cancelling the scope also cancels any write or geocoder lookup still pending.
        scope.cancel()
        super.onDestroy()
    }

    private fun locations() = getSystemService(LOCATION_SERVICE) as LocationManager

    private fun publish(recording: ActiveRecording) {
        RecordingState.publish(recording)
        RecordSurfaces.refresh(this)
        // Every published state rebuilds the notice; setOnlyAlertOnce keeps those updates silent.
        notify(NOTICE_RECORDING, notice(recording.startMs, recording.distanceM))
    }

    private fun notice(startMs: Long, distanceM: Double): Notification {
        channel(this, CHANNEL_RECORDING, R.string.record_channel_recording, R.string.record_channel_recording_hint)
        // The tap opens the recording screen through RecordIntent.
        val open = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java).setAction(RecordIntent.ACTION_OPEN_RECORDING).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE,
        )
        // The stop action sends ACTION_STOP to this service, and onStartCommand hands it to end.
        val stop = PendingIntent.getService(this, 0, Intent(this, RecordingService::class.java).setAction(ACTION_STOP), PendingIntent.FLAG_IMMUTABLE)
        return NotificationCompat.Builder(this, CHANNEL_RECORDING)
            .setSmallIcon(R.drawable.ic_shortcut_record)
            .setContentTitle(getString(R.string.record_notify_recording_title))
            .setContentText(getString(R.string.record_notify_recording_stats, formats.distance(distanceM)))
            .setWhen(startMs)
            .setUsesChronometer(true)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(open)
            .addAction(R.drawable.ic_notify_stop, getString(R.string.record_recording_stop), stop)
            .build()
    }

    /** Tells of a discarded tour when the recording screen may not be looking. */
    private fun discarded() = notify(
        NOTICE_DISCARDED,
        NotificationCompat.Builder(this, CHANNEL_RECORDING)
            .setSmallIcon(R.drawable.ic_shortcut_record)
            .setContentTitle(getString(R.string.record_notify_discarded_title))
            .setContentText(getString(R.string.record_recording_discarded_text))
            .setAutoCancel(true)
            .build(),
    )

    companion object {
        // Private, so a stop only comes through stop() or the notice's action.
        private const val ACTION_STOP = "app.soldaria.STOP_RECORDING"
        private const val EXTRA_TYPE = "tourType"
        private const val EXTRA_TOUR_ID = "tourId"
        private const val CHANNEL_RECORDING = "recording"
        private const val NOTICE_RECORDING = 1
        private const val NOTICE_DISCARDED = 2
        private const val FIX_INTERVAL_MS = 2_000L

        /** While the map shows, fixes are written once this many have gathered. */
        private const val FLUSH_POINTS = 10

        /** Starts recording a new tour of [type]. */
        fun start(context: Context, type: TourType) =
            ContextCompat.startForegroundService(context, Intent(context, RecordingService::class.java).putExtra(EXTRA_TYPE, type.key))

        /** Goes on recording the interrupted tour [tourId]. */
        fun resume(context: Context, tourId: String) =
            ContextCompat.startForegroundService(context, Intent(context, RecordingService::class.java).putExtra(EXTRA_TOUR_ID, tourId))

        fun stop(context: Context) {
            // A plain startService, not a foreground start, because the stop path never calls
            // startForeground.
            context.startService(Intent(context, RecordingService::class.java).setAction(ACTION_STOP))
        }
    }
}

/** The travel mode a tour of [type] starts with; without a detector it also stays. */
private fun startMode(type: TourType) = when (type) {
    // Tour types that are not listed fall through to WALK.
    TourType.BIKE -> TravelMode.BIKE
    TourType.RUN -> TravelMode.RUN
    TourType.MOTORCYCLE -> TravelMode.MOPED
    TourType.ROADTRIP -> TravelMode.CAR
    else -> TravelMode.WALK
}
