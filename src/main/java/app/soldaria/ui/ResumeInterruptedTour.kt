package app.soldaria.ui

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import app.soldaria.SoldariaApp
import app.soldaria.recording.InterruptionFate
import app.soldaria.recording.Interruptions

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Looks up the interrupted [tourId] and its fate: if permissions must be asked for, starts that flow in [navScope]; otherwise (including a missing tour) triages interrupted tours. */
internal suspend fun resumeInterruptedTour(
    app: SoldariaApp,
    tourId: String,
    navScope: CoroutineScope,
    now: Long,
    context: Context,
    doResume: (String) -> Unit,
    askSystem: () -> Unit,
    askedPermissions: androidx.compose.runtime.State<Set<String>>,
    resumeWanted: MutableState<String?>,
    primer: MutableState<Pair<PermissionNeed, PermissionStance>?>,
) {
    val tour = app.repository.tour(tourId)
    // A missing tour gives a null fate, which falls to the else branch, so triage runs for it too.
    when (val fate = tour?.let { Interruptions.fate(app, it, now) }) {
        is InterruptionFate.Ask -> navScope.launch {
            // Launched in navScope and not awaited, so this function returns before the permission
            // flow ends.
            resumeInterrupted(context, tourId, doResume, askSystem, askedPermissions, resumeWanted, primer)
        }
        else -> Interruptions.triage(app)
    }
}
