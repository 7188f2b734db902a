/*
 * Checks the pure list logic for tours. mergeTours joins local TourEntity rows with ServerTour
 * rows, and tourFacets, applyTourFilter and sortTours then work on the merged entries.
 * Visibility's selectable choices are checked as well. The helpers fill in only the fields these
 * rules read, and the one shared entries list feeds every test.
 */
package app.soldaria.ui

import app.soldaria.data.TourEntity
import app.soldaria.data.TourStatus
import app.soldaria.upload.ServerTour
import org.junit.Assert.assertEquals
import org.junit.Test

class TourListTest {
    /**
     * Local rows take the upper-cased id as title and the start time in ms, and km is turned into
     * metres.
     */
    private fun local(id: String, start: Long, status: TourStatus = TourStatus.DRAFT, serverId: String? = null, km: Double = 0.0) =
        TourEntity(id, id.uppercase(), null, start, null, "UTC", status, serverId, distanceM = km * 1000)

    /**
     * created is an ISO timestamp string; s4 gets an unreadable one to show where such rows end
     * up.
     */
    private fun server(id: String, created: String, title: String? = id, km: Double? = null, country: String? = null, modes: List<String> = emptyList()) =
        ServerTour(id, id, title, "ready", km, null, "private", null, null, created, country, modes)

    private val entries = mergeTours(
        listOf(
            local("a", 3_000),
            local("rec", 1_000, TourStatus.RECORDING),
            local("up", 9_000, TourStatus.UPLOADED, serverId = "s1"),
            local("busy", 8_000, TourStatus.UPLOADING, serverId = "s2"),
        ),
        listOf(
            server("s1", "2026-05-01T00:00:00Z", "Zugspitze", km = 12.0, country = "DE", modes = listOf("walk")),
            server("s2", "2026-05-02T00:00:00Z"),
            server("s3", "2026-04-01T00:00:00Z", null, km = 30.0, country = "AT", modes = listOf("bike", "walk")),
            server("s4", "kaputt", "Ohne Ort"),
        ),
    )

    @Test
    fun mergeKeepsRecordingFirstAndPrefersServerRowOnlyOnceUploaded() {
        // s1 replaces its uploaded local tour; s2's local tour is still uploading, so the local row stays.
        assertEquals(listOf("rec", "s1", "s3", "busy", "a", "s4"), entries.map { it.key })
    }

    @Test
    fun facetsCountServerToursAndFilterKeepsUnplacedOnes() {
        val facets = tourFacets(entries)
        // Countries and modes are counted over server tours only: walk 2 comes before bike 1, and
        // the countries tie at 1 and come out AT before DE.
        assertEquals(listOf(TourFacet("AT", 1), TourFacet("DE", 1)), facets.countries)
        assertEquals(listOf(TourFacet("walk", 2), TourFacet("bike", 1)), facets.modes)
        assertEquals(true, facets.filterable)

        val filtered = applyTourFilter(entries, TourFilter(countries = setOf("AT"), modes = setOf("walk")))
        // Only s1 drops out, for its country; s3 matches both sets, and rec, busy, a and s4 stay
        // because they have no country.
        assertEquals(listOf("rec", "s3", "busy", "a", "s4"), filtered.map { it.key })
    }

    @Test
    fun sortKeepsRecordingFirstAndUntitledLast() {
        // Oldest first is the merge order turned round, with s4's unreadable date counting as the
        // earliest time both ways.
        assertEquals(listOf("rec", "s4", "a", "busy", "s3", "s1"), sortTours(entries, TourSort.OLDEST).map { it.key })
        // After the recording row, s3 with 30 km comes before s1 with 12 km.
        assertEquals(listOf("rec", "s3", "s1"), sortTours(entries, TourSort.LONGEST).map { it.key }.take(3))
        // Titles run A, BUSY, Ohne Ort, Zugspitze; s3 has no title and goes last.
        assertEquals(listOf("rec", "a", "busy", "s4", "s1", "s3"), sortTours(entries, TourSort.TITLE).map { it.key })
    }

    @Test
    fun publicIsSelectableOnlyWithTheGallery() {
        assertEquals(Visibility.entries, Visibility.selectable(true))
        assertEquals(listOf(Visibility.PRIVATE, Visibility.UNLISTED), Visibility.selectable(false))
        // An unknown key falls back to PRIVATE.
        assertEquals(Visibility.PRIVATE, Visibility.fromKey("gibtsnicht"))
    }
}
