@file:JvmName("PlayerLoadKt")

package app.soldaria.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull

internal const val PLAYER_SESSION_BUDGET_MS = 10_000L
/**
 * Phase thresholds, measured from startedAtMs.
 */
internal const val PLAYER_HINT_AFTER_MS = 1_500L
internal const val PLAYER_SLOW_AFTER_MS = 15_000L

// True when block finished (successfully or not) within budgetMs; on timeout the job is left running.
internal suspend fun runWithin(scope: CoroutineScope, budgetMs: Long, block: suspend () -> Unit): Boolean {
    // runCatching keeps a throwing block from failing the scope and makes await return non-null.
    val done = scope.async { runCatching { block() } }
    return withTimeoutOrNull(budgetMs) { done.await() } != null
}
