/*
 * Builds the upload manifest for one fixed tour and compares it whole, so every derived field is
 * pinned.
 */
package app.soldaria.upload

import app.soldaria.data.MediumEntity
import app.soldaria.data.TourEntity
import app.soldaria.data.TourStatus
import app.soldaria.data.TrackPointEntity
import app.soldaria.data.TravelMode
import app.soldaria.data.TravelModeChangeEntity
import org.junit.Assert.assertEquals
import org.junit.Test

class UploadManifestTest {
    @Test
    fun manifestOfAKnownTour() {
        // 2024-06-01T10:00:00Z; no end stored, so the last point's offset ends the tour.
        val tour = TourEntity("t1", "Gipfelrunde", null, 1_717_236_000_000, null, "Europe/Berlin", TourStatus.DRAFT,
            travelModeAuto = true, autoTitle = "Tour 1", tourType = "hike")
        // Points at 0, 600 and 1200 s with accuracies of 5, 45 and 30 m; lng becomes 8.5, 8.56 and
        // 8.62.
        val points = listOf(0.0 to 5f, 600.0 to 45f, 1200.0 to 30f).map { (t, accuracy) ->
            TrackPointEntity(tourId = "t1", lng = 8.5 + t / 10_000, lat = 47.3, ele = 400.0, tOffsetS = t, accuracyM = accuracy)
        }
        // The 30 s of bike at 300 s fall away and the walks join.
        val changes = listOf(5.0 to TravelMode.WALK, 300.0 to TravelMode.BIKE, 330.0 to TravelMode.WALK, 700.0 to TravelMode.BIKE)
            .map { (t, mode) -> TravelModeChangeEntity(tourId = "t1", tOffsetS = t, travelMode = mode) }
        // Taken 100,000 and 200,000 ms after the start; m2 has no coordinates.
        val media = listOf(
            MediumEntity("m1", "t1", "photo", "m1.jpg", 1_717_236_100_000, 8.5, 47.3),
            MediumEntity("m2", "t1", "video", "m2.mp4", 1_717_236_200_000, null, null, caption = "Bach"),
        )
        // The end is the start plus 1200 s, 10:20:00Z; segments start at 0.0 though the first
        // change is at 5 s; only the 45 m point, at 8.56, is weak; media times are 10:01:40Z and
        // 10:03:20Z, and m2 carries no location.
        assertEquals(
            UploadManifest(
                clientTourId = "t1",
                title = "Gipfelrunde",
                language = "de",
                time = ManifestTime("2024-06-01T10:00:00Z", "2024-06-01T10:20:00Z", "Europe/Berlin"),
                segments = listOf(ManifestSegment(0.0, "walk"), ManifestSegment(700.0, "bike")),
                trackFile = "track.gpx",
                travelModesAuto = true,
                weakPoints = listOf(listOf(8.56, 47.3)),
                tourType = "hike",
                media = listOf(
                    ManifestMedium("m1", "photo", "m1.jpg", "2024-06-01T10:01:40Z", listOf(8.5, 47.3)),
                    ManifestMedium("m2", "video", "m2.mp4", "2024-06-01T10:03:20Z", caption = "Bach"),
                ),
            ),
            uploadManifest(tour, points, changes, media, "de"),
        )
    }
}
