package app.soldaria.ui

data class PlayerLoad(
    val startedAtMs: Long,
    val shown: Boolean = false,
    val failed: Boolean = false,
) {
    fun phase(nowMs: Long): PlayerLoadPhase {
        val elapsed = nowMs - startedAtMs
        return when {
            // Outcomes outrank elapsed time.
            shown -> PlayerLoadPhase.Shown
            failed -> PlayerLoadPhase.Failed
            elapsed >= PLAYER_SLOW_AFTER_MS -> PlayerLoadPhase.Slow
            elapsed >= PLAYER_HINT_AFTER_MS -> PlayerLoadPhase.Loading
            else -> PlayerLoadPhase.Quiet
        }
    }

    fun nextChangeAtMs(nowMs: Long): Long? {
        if (shown || failed) return null
        return when {
            // Next phase boundary: with startedAtMs 1000 this gives 2500, then 16000, then null.
            nowMs < startedAtMs + PLAYER_HINT_AFTER_MS -> startedAtMs + PLAYER_HINT_AFTER_MS
            nowMs < startedAtMs + PLAYER_SLOW_AFTER_MS -> startedAtMs + PLAYER_SLOW_AFTER_MS
            else -> null
        }
    }

    /**
     * First outcome wins: ready after failure, or failure after shown, returns this unchanged.
     */
    fun ready(): PlayerLoad = if (failed) this else copy(shown = true, failed = false)

    fun failed(): PlayerLoad = if (shown) this else copy(shown = false, failed = true)

    // A network change only triggers a reload once the load has failed.
    fun reloadOnNetwork(): Boolean = failed

    /**
     * Clears both outcomes so the timing phases apply again.
     */
    fun restart(nowMs: Long): PlayerLoad = PlayerLoad(startedAtMs = nowMs)
}
