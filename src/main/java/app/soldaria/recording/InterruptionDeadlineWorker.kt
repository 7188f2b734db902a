package app.soldaria.recording

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import app.soldaria.SoldariaApp

/**
 * Runs the interruption triage when the no-answer deadline passes, so an
 * unanswered interruption is still resolved by the clock.
 */
class InterruptionDeadlineWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // Succeeds even when the application is not SoldariaApp, so WorkManager never retries work
        // that cannot run.
        val app = applicationContext as? SoldariaApp ?: return Result.success()
        Interruptions.triage(app)
        return Result.success()
    }
}
