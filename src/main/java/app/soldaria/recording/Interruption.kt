package app.soldaria.recording

/**
 * Resolving what to do with a tour the process found unfinished.
 *
 * Pure functions: none of them need Android to answer.
 */

/**
 * 30 minutes. Inside the window: the dialog may ask whether to resume.
 * Outside it: finish now.
 */
const val RESUME_WINDOW_MS = 30L * 60 * 1000

/**
 * How much "now" may lie BEFORE the last save and still be treated as clock
 * skew rather than a broken clock.
 */
const val CLOCK_SKEW_TOLERANCE_MS = 60_000L

/**
 * When the tour was last saved: the latest of the start, the last point and
 * the stored draft time.
 */
fun lastSavedMs(
    startMs: Long,
    lastPointOffsetS: Double?,
    lastMediumMs: Long?,
): Long {
    // The offset is in seconds from the start: 12.5 s after a start of 1_000 gives 13_500, with
    // sub-millisecond parts truncated.
    val point = if (lastPointOffsetS != null) startMs + (lastPointOffsetS * 1000).toLong() else startMs
    // Never earlier than startMs, so a negative offset or an older draft time cannot pull it back.
    return maxOf(startMs, point, lastMediumMs ?: startMs)
}

fun interruptionFate(
    lastSavedMs: Long,
    nowMs: Long,
    keep: Boolean,
    locationGranted: Boolean,
): InterruptionFate {
    // Nothing worth keeping: no dialog for it.
    if (!keep) return InterruptionFate.Discard
    val age = nowMs - lastSavedMs
    // A save stamped beyond any honest skew in the future means a broken clock, not a fresh save.
    if (age < -CLOCK_SKEW_TOLERANCE_MS) return InterruptionFate.Close
    // A save exactly RESUME_WINDOW_MS old still gets asked; only older ones close.
    if (age > RESUME_WINDOW_MS) return InterruptionFate.Close
    // The deadline counts from the last save, not from now: saved 10 minutes ago leaves 20 minutes
    // to answer.
    return InterruptionFate.Ask(
        needsLocation = !locationGranted,
        deadlineMs = lastSavedMs + RESUME_WINDOW_MS,
    )
}

/**
 * The whole expiry pass as data: every candidate's fate, at most one Ask.
 *
 * The ask goes to the NEWEST keeper (by start time) and every older keeper
 * closes. [candidates] need not be sorted; the result is keyed by tour id.
 */
fun planInterruptions(
    candidates: List<InterruptedCandidate>,
    nowMs: Long,
    locationGranted: Boolean,
): Map<String, InterruptionFate> {
    // Shared across the sorted pass, so the first keeper reached, the newest, takes the Ask.
    var askUsed = false
    return candidates
        .sortedByDescending(InterruptedCandidate::startMs)
        .associate { c ->
            val fate = interruptionFate(c.lastSavedMs, nowMs, c.keep, locationGranted).let { fate ->
                if (fate is InterruptionFate.Ask) {
                    if (askUsed) InterruptionFate.Close.also { askUsed = true } else fate.also { askUsed = true }
                } else {
                    fate
                }
            }
            // With duplicate tour ids, associate keeps the later pair, which is the older start.
            c.tourId to fate
        }
}
