package app.soldaria.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.soldaria.SoldariaApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Aufnahmeseite. Verbindet den [RecordingScreen] mit der Navigation: Kamera
 * (Foto oder Video), Medium öffnen, Tour öffnen, zurück zum Tab und zurück
 * zu den Touren.
 */
internal class RecordingDestination(
    private val navController: NavHostController,
    private val navScope: CoroutineScope,
    private val app: SoldariaApp,
    private val collapseHint: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Photo mode uses the bare "kamera" route, and only video adds the mode query argument.
        RecordingScreen(
            zurKamera = { video ->
                navController.navigate(
                    if (video) "kamera?mode=video"
                    else "kamera"
                )
            },
            toPhoto = { tourId, mediumId ->
                navController.navigate(
                    "foto/$tourId/$mediumId"
                )
            },
            fertig = { tourId ->
                // Tour öffnen; der Back-Stack wird bis zur Tourenliste abgebaut.
                navController.navigate("tour/$tourId") {
                    // Without inclusive, the "tours" entry itself stays on the stack, so going
                    // back from the tour lands on the tour list.
                    popUpTo("tours")
                }
            },
            einklappen = {
                // Zurück zum Tab; der Einklapp-Hinweis erscheint nur, solange
                // er noch nicht als erledigt gespeichert ist.
                collapseToTab(navController)
                navScope.launch {
                    // first() reads the stored flag once and stops collecting, so each entry into
                    // the editor checks it a single time.
                    if (!app.settings.collapseHintDone.first()) {
                        collapseHint.value = true
                        // This is persisted after the hint is shown, so later entries skip it.
                        app.settings.markCollapseHintDone()
                    }
                }
            },
            toTours = {
                collapseTo(navController, "tours")
            },
        )
    }
}
