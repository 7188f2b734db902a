/*
 * Tracks one player load as a start time plus terminal shown/failed flags and derives its phase
 * from elapsed time; callers re-check at nextChangeAtMs and begin a new attempt with restart.
 */
package app.soldaria.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull

data class PlayerLoad(
    val startedAtMs: Long,
    val shown: Boolean = false,
    val failed: Boolean = false,
) {
    fun phase(nowMs: Long): PlayerLoadPhase {
        val elapsed = nowMs - startedAtMs
        return when {
            shown -> PlayerLoadPhase.Shown
            failed -> PlayerLoadPhase.Failed
            // Terminal flags win over time; with start 0, now 1000 is Quiet, 2000 is Loading and
            // 15000 is Slow.
            elapsed >= PLAYER_SLOW_AFTER_MS -> PlayerLoadPhase.Slow
            elapsed >= PLAYER_HINT_AFTER_MS -> PlayerLoadPhase.Loading
            else -> PlayerLoadPhase.Quiet
        }
    }

    fun nextChangeAtMs(nowMs: Long): Long? {
        if (shown || failed) return null
        return when {
            // Returns the next threshold to re-check the phase at; null once terminal or already
            // Slow, as time brings no further change.
            nowMs < startedAtMs + PLAYER_HINT_AFTER_MS -> startedAtMs + PLAYER_HINT_AFTER_MS
            nowMs < startedAtMs + PLAYER_SLOW_AFTER_MS -> startedAtMs + PLAYER_SLOW_AFTER_MS
            else -> null
        }
    }

    /**
     * The first terminal state sticks: ready after failure, or failure after shown, returns this
     * unchanged.
     */
    fun ready(): PlayerLoad = if (failed) this else copy(shown = true, failed = false)

    fun failed(): PlayerLoad = if (shown) this else copy(shown = false, failed = true)

    // A network change only triggers a reload once the load has failed.
    fun reloadOnNetwork(): Boolean = failed

    fun restart(nowMs: Long): PlayerLoad = PlayerLoad(startedAtMs = nowMs)
}

internal const val PLAYER_SESSION_BUDGET_MS = 10_000L
/**
 * Phase and scheduling assume the hint threshold comes before the slow one.
 */
internal const val PLAYER_HINT_AFTER_MS = 1_500L
internal const val PLAYER_SLOW_AFTER_MS = 15_000L

// True when block finished (successfully or not) within budgetMs; on timeout the job is left running.
internal suspend fun runWithin(scope: CoroutineScope, budgetMs: Long, block: suspend () -> Unit): Boolean {
    val done = scope.async { runCatching { block() } }
    return withTimeoutOrNull(budgetMs) { done.await() } != null
}
