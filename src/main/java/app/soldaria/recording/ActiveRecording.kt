package app.soldaria.recording

import app.soldaria.data.TourType
import app.soldaria.data.TravelMode

/**
 * Der Live-Zustand einer Aufnahme.
 */
data class ActiveRecording(
    val tourId: String,
    val startMs: Long,
    val travelMode: TravelMode,
    val tourType: TourType = TourType.MIXED,

    val distanceM: Double = 0.0,

    /** Frames seit Start. */
    val pointCount: Int = 0,

    /** Der letzte Frame, roh. */
    val lastPoint: RawPoint? = null,

    /** Der Live-Verlauf. */
    val track: List<TrackPoint> = emptyList(),

    /** Die Live-Position. */
    val position: RawPoint? = null,

    /** Messwerte seit dem letzten Leeren des Puffers. */
    val unflushed: List<RawPoint> = emptyList(),
    val flushes: Int = 0,
)
