package app.soldaria.recording

import app.soldaria.data.TravelMode
import app.soldaria.data.TravelModeChangeEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class GeometryTest {
    private fun line(n: Int) = List(n) { TrackPoint(it.toDouble(), 0.0) }

    @Test
    fun thinOutKeepsShortTracksAndTheEnds() {
        assertEquals(line(500), line(500).thinOut())
        for (n in listOf(1000, 1201)) {
            val thin = line(n).thinOut()
            assertEquals(TrackPoint(0.0, 0.0), thin.first())
            assertEquals(TrackPoint(n - 1.0, 0.0), thin.last())
            assertTrue(thin.size in 400..501)
            // 1201 points with step 3 end on a multiple: the last point is not taken twice.
            assertEquals(thin.size, thin.toSet().size)
        }
    }

    @Test
    fun snapToLineTakesTheNearestPointOfAnySegment() {
        val l = listOf(ScreenPoint(0f, 0f), ScreenPoint(10f, 0f), ScreenPoint(10f, 10f))
        assertEquals(ScreenPoint(4f, 0f), snapToLine(ScreenPoint(4f, 3f), l))
        assertEquals(ScreenPoint(10f, 6f), snapToLine(ScreenPoint(14f, 6f), l))
        // Beyond the ends the line's end point is taken.
        assertEquals(ScreenPoint(0f, 0f), snapToLine(ScreenPoint(-5f, -1f), l))
        assertEquals(ScreenPoint(3f, 3f), snapToLine(ScreenPoint(1f, 1f), listOf(ScreenPoint(3f, 3f))))
        assertEquals(ScreenPoint(1f, 1f), snapToLine(ScreenPoint(1f, 1f), emptyList()))
    }

    @Test
    fun clusterPhotosMergesMarksCloserThanTheDistance() {
        val marks = listOf("a" to ScreenPoint(0f, 0f), "b" to ScreenPoint(5f, 0f), "c" to ScreenPoint(0f, 13f))
        assertEquals(
            listOf(PhotoPoint("a", ScreenPoint(0f, 0f), 2), PhotoPoint("c", ScreenPoint(0f, 13f), 1)),
            clusterPhotos(marks, 13f),
        )
    }

    @Test
    fun projectionFitsCentresAndPutsNorthUp() {
        // A north-south line in a wide frame is scaled by its height and centred horizontally.
        val ns = projectTrack(listOf(TrackPoint(8.0, 50.0), TrackPoint(8.0, 50.1)), 200, 100, 10f)
        assertEquals(listOf(ScreenPoint(100f, 90f), ScreenPoint(100f, 10f)), ns)
        // A single point sits in the middle.
        assertEquals(listOf(ScreenPoint(50f, 25f)), projectTrack(listOf(TrackPoint(1.0, 2.0)), 100, 50, 4f))
        assertTrue(projectTrack(listOf(TrackPoint(1.0, 2.0)), 0, 50, 0f).isEmpty())
        assertNull(Projection.from(emptyList(), 10f, 10f))
    }

    @Test
    fun geoBoundsRules() {
        assertNull(GeoBounds.of(emptyList()))
        val b = GeoBounds.of(listOf(TrackPoint(0.0, 0.0), TrackPoint(2.0, 1.0)))!!
        assertEquals(GeoBounds(0.0, 0.0, 2.0, 1.0), b)
        assertTrue(b.contains(TrackPoint(2.0, 1.0)))
        assertFalse(b.inset(0.25).contains(TrackPoint(0.4, 0.5)))
        assertEquals(GeoBounds(-0.5, -0.25, 2.5, 1.25), b.expand(0.25))
        assertEquals(GeoBounds(-1.0, 0.0, 2.0, 3.0), b.union(GeoBounds(-1.0, 0.5, 1.0, 3.0)))
        assertEquals(111320.0, GeoBounds(0.0, 0.0, 1.0, 0.0).diagonalM(), 1e-6)
    }

    @Test
    fun mapFollowModesAndHand() {
        val track = listOf(TrackPoint(0.0, 0.0), TrackPoint(0.01, 0.01))
        val f = MapFollow()
        f.zoomed(25.0)
        assertEquals(CameraMove.Center(TrackPoint(0.01, 0.01), 19.0), f.move(null, track, null, false))
        f.panned()
        assertEquals(CameraMove.Stay, f.move(null, track, null, true))
        f.choose(MapMode.OVERVIEW)
        // Under 300 m the overview centres instead of fitting.
        assertEquals(CameraMove.Center(TrackPoint(0.001, 0.0), 19.0), f.move(TrackPoint(0.001, 0.0), listOf(TrackPoint(0.0, 0.0)), null, false))
        assertEquals(CameraMove.Fit(GeoBounds(0.0, 0.0, 0.01, 0.01)), f.move(null, track, GeoBounds(-1.0, -1.0, 1.0, 1.0), true))
        val view = GeoBounds(-0.1, -0.1, 0.1, 0.1)
        assertEquals(CameraMove.Stay, f.move(null, track, view, false))
        // Inside the view but within 6% of its edge: the view grows around track and view.
        val fit = f.move(TrackPoint(0.095, 0.095), track, view, false) as CameraMove.Fit
        assertEquals(-0.15, fit.bounds.west, 1e-9)
        assertEquals(0.15, fit.bounds.north, 1e-9)
        f.zoomed(12.0)
        assertEquals(CameraMove.Stay, f.move(null, track, view, true))
    }

    @Test
    fun smoothDropsShortSegmentsAndMergesEqualNeighbours() {
        fun s(t: Double, m: TravelMode) = TravelModeChangeEntity(tourId = "t", tOffsetS = t, travelMode = m)
        assertTrue(ActivityInterpretation.smooth(emptyList(), 100.0).isEmpty())
        // A 30 s bus between two walks vanishes and the walks join.
        assertEquals(
            listOf(s(0.0, TravelMode.WALK), s(400.0, TravelMode.BIKE)),
            ActivityInterpretation.smooth(
                listOf(s(5.0, TravelMode.WALK), s(200.0, TravelMode.BUS), s(230.0, TravelMode.WALK), s(400.0, TravelMode.BIKE)),
                600.0,
            ),
        )
        // Short noise at the start takes the next mode from 0; a short last segment is dropped.
        assertEquals(
            listOf(s(0.0, TravelMode.CAR)),
            ActivityInterpretation.smooth(listOf(s(0.0, TravelMode.RUN), s(20.0, TravelMode.CAR), s(500.0, TravelMode.TRAIN)), 550.0),
        )
    }
}
