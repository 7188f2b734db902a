/*
 * Shows the tour library on the start tab and turns its actions either into navigation or into
 * writes to state owned by the caller. Opening a tour, a server tour or the recording screen
 * navigates by route string. The new-recording action checks the active recording first, then any
 * pending question, and only otherwise raises the new-tour flag. Because the MutableState objects
 * are passed in, the caller sees every write made here.
 */
package app.soldaria.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import app.soldaria.SoldariaApp
import app.soldaria.recording.ActiveRecording
import app.soldaria.recording.InterruptionFate

/** Der Start-Tab mit der Touren-Bibliothek. */
class StartScreenContent(
    private val app: SoldariaApp,
    private val navController: NavHostController,
    private val activeRecording: State<ActiveRecording?>,
    private val newTour: MutableState<Boolean>,
    private val asking: MutableState<Pair<String, InterruptionFate.Ask>?>,
    private val sheetWanted: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
        // Built from the app alone, with no ids, unlike the tour and medium destinations.
        val model = viewModel<StartViewModel>(factory = SoldariaViewModelFactory(app))
        ToursScreen(
            viewModel = model,
            zurAufzeichnung = { navController.navigate("aufzeichnung") },
            newRecording = {
                if (activeRecording.value != null) {
                    // A recording already running takes priority, so the button returns to it
                    // instead of starting another.
                    navController.navigate("aufzeichnung")
                } else if (asking.value != null) {
                    sheetWanted.value = true   // eine offene Rückfrage zeigt ihr Sheet wieder
                } else {
                    // Reached only with no running recording and no open question, and the owner
                    // of newTour reacts to the flag.
                    newTour.value = true
                }
            },
            zurTour = { tourId -> navController.navigate("tour/$tourId") },
            zurServerTour = { serverId -> navController.navigate("servertour/$serverId") },
        )
    }
}
