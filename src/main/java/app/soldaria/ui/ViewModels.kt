/*
 * Retries a suspending action while it fails with ApiError 409, up to runden tries; returns true
 * once one try succeeds.
 */
package app.soldaria.ui

import app.soldaria.upload.ApiError
import kotlinx.coroutines.delay

internal suspend fun retryWhileProcessing(runden: Int = 3, versuch: suspend () -> Unit): Boolean {
    repeat(runden) { i ->
        val erfolg = runCatching { versuch() }
        if (erfolg.isSuccess) return true
        val fehler = erfolg.exceptionOrNull()
        if (fehler !is ApiError || fehler.status != 409) return false
        // No wait after the final try.
        if (i < runden - 1) delay(2_000)
    }
    return false
}
