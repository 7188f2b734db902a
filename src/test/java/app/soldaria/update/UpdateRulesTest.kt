/*
 * Checks the pure update and news rules without Android: which update action applies, when the
 * store hint shows, what the news step is and which news count as fresh.
 */
package app.soldaria.update

import app.soldaria.upload.AppRelease
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdateRulesTest {
    /**
     * Five days in milliseconds, 432,000,000, so an ask at 0 lies days back and one at NOW minus
     * an hour is recent.
     */
    private val NOW = 5 * 86_400_000L

    @Test
    fun updateActionInstallsFirstForcesBelowMinimumElseFlexible() {
        // Rows 2 and 4 differ only in the second number (200 gives IMMEDIATE, 50 FLEXIBLE); the
        // fourth flag turns IMMEDIATE into INSTALL, the fifth into NONE; with the third flag false
        // and the sixth set, 200 gives IMMEDIATE but 50 gives NONE.
        assertEquals(UpdateAction.INSTALL, updateAction(100, 200, true, true, false, false))
        assertEquals(UpdateAction.IMMEDIATE, updateAction(100, 200, true, false, false, false))
        assertEquals(UpdateAction.IMMEDIATE, updateAction(100, 200, false, false, false, true))
        assertEquals(UpdateAction.FLEXIBLE, updateAction(100, 50, true, false, false, false))
        assertEquals(UpdateAction.NONE, updateAction(100, 200, true, false, true, false))
        assertEquals(UpdateAction.NONE, updateAction(100, 50, false, false, false, true))
    }

    /**
     * Defaults put an installed 100 under a release of 200, so hint() alone is true; the fifth
     * argument is always false here.
     */
    private fun hint(
        own: Long = 100, min: Long = 0, release: Long? = 200, fromPlay: Boolean = false,
        asked: UpdateAsked? = null, busy: Boolean = false, playVersion: Long? = null,
    ) = storeHint(own, min, release?.let { AppRelease(it) }, NOW, false, fromPlay, asked, busy, playVersion)

    @Test
    fun storeHintOncePerNewerVersionAlwaysBelowMinimum() {
        assertTrue(hint())
        assertFalse(hint(release = null))
        assertFalse(hint(release = 100))
        assertFalse(hint(busy = true))
        assertFalse(hint(asked = UpdateAsked(200, 0)))
        assertTrue(hint(asked = UpdateAsked(150, 0)))
        // Asked about another version an hour ago: not yet again.
        assertFalse(hint(asked = UpdateAsked(150, NOW - 3_600_000L)))
        assertTrue(hint(min = 150, asked = UpdateAsked(200, 0)))
    }

    @Test
    fun storeHintFromPlayWaitsForPlayAndLeavesItsOwnVersionToTheFlow() {
        assertFalse(hint(fromPlay = true))
        assertFalse(hint(fromPlay = true, playVersion = 200))
        assertTrue(hint(fromPlay = true, playVersion = 0))
    }

    @Test
    fun newsStepSeedsFirstFetchesAfterAnUpdate() {
        assertEquals(NewsStep.SEED, newsStep(200, null, null))
        assertEquals(NewsStep.SKIP, newsStep(200, 200, "2026-01-01"))
        assertEquals(NewsStep.FETCH, newsStep(200, 100, "2026-01-01"))
    }

    @Test
    fun freshNewsIsNewerThanSeenNewestFirst() {
        val entries = listOf("2026-01-01", "2026-03-01", "2026-02-01").map { NewsEntry(it, "/n.jpg", it, null) }
        assertEquals(listOf("2026-03-01", "2026-02-01"), freshNews(entries, "2026-01-01").map { it.date })
        assertEquals(emptyList<NewsEntry>(), freshNews(entries, "2026-03-01"))
    }
}
