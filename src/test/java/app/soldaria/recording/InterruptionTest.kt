package app.soldaria.recording

import org.junit.Assert.assertEquals
import org.junit.Test

class InterruptionTest {
    private val now = 10 * RESUME_WINDOW_MS

    @Test
    fun fateFollowsKeepClockAndWindow() {
        assertEquals(InterruptionFate.Discard, interruptionFate(now, now, keep = false, locationGranted = true))
        assertEquals(
            InterruptionFate.Ask(needsLocation = true, deadlineMs = now - 1000 + RESUME_WINDOW_MS),
            interruptionFate(now - 1000, now, keep = true, locationGranted = false),
        )
        assertEquals(InterruptionFate.Close, interruptionFate(now - RESUME_WINDOW_MS - 1, now, true, true))
        assertEquals(InterruptionFate.Close, interruptionFate(now + CLOCK_SKEW_TOLERANCE_MS + 1, now, true, true))
    }

    @Test
    fun onlyTheNewestKeeperIsAsked() {
        val plan = planInterruptions(
            listOf(
                InterruptedCandidate("old", startMs = 1, lastSavedMs = now, keep = true),
                InterruptedCandidate("new", startMs = 2, lastSavedMs = now, keep = true),
                InterruptedCandidate("empty", startMs = 3, lastSavedMs = now, keep = false),
            ),
            now, locationGranted = true,
        )
        assertEquals(InterruptionFate.Ask(false, now + RESUME_WINDOW_MS), plan["new"])
        assertEquals(InterruptionFate.Close, plan["old"])
        assertEquals(InterruptionFate.Discard, plan["empty"])
    }

    @Test
    fun lastSaveIsTheLatestOfStartPointAndMedium() {
        assertEquals(13_500L, lastSavedMs(1_000, 12.5, null))
        assertEquals(20_000L, lastSavedMs(1_000, 12.5, 20_000))
        assertEquals(1_000L, lastSavedMs(1_000, -5.0, null))
    }
}
