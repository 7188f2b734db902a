package app.soldaria.recording

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import app.soldaria.SoldariaApp

import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Handles interruptions on broadcasts:
 *
 * - `ACTION_FINISH` triages without dialogs and finishes the tour that would
 *   have been asked about.
 * - `BOOT_COMPLETED` and `MY_PACKAGE_REPLACED` re-run the triage.
 */
class InterruptionReceiver : BroadcastReceiver() {
    override fun onReceive(
        context: Context,
        intent: Intent,
    ) {
        val app = context.applicationContext as? SoldariaApp ?: return
        // Other actions return before goAsync, so no pending result is left open.
        when (intent.action) {
            ACTION_FINISH,
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            -> Unit
            else -> return
        }
        val pending = goAsync()
        // Bounded, so the async receiver finishes within its time slot.
        app.appScope.launch {
            try {
                // On timeout the work is cancelled and yields null; the finally block still
                // releases the broadcast.
                withTimeoutOrNull(8_000) {
                    when (intent.action) {
                        ACTION_FINISH -> {
                            // Only the tour that would have been asked about is finished; null
                            // means none.
                            Interruptions.triage(app, dialogs = false)?.let {
                                Interruptions.finish(app, it)
                            }
                        }
                        else -> Interruptions.triage(app)
                    }
                }
            } finally {
                // Runs after success, timeout or exception, so the pending result is always
                // finished.
                pending.finish()
            }
        }
    }

    companion object {
        const val ACTION_FINISH = "app.soldaria.FINISH_INTERRUPTED"
    }
}
