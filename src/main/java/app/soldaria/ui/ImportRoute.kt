/*
 * Wires the import screen into navigation. It gets an ImportViewModel from the app's factory and
 * watches its state so the tours web screen is refreshed. It also maps the screen's back, open and
 * done callbacks onto NavHostController moves.
 */
package app.soldaria.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import app.soldaria.SoldariaApp
import app.soldaria.importing.ImportWish

/**
 * Route for the import screen. Reloads the tours list once an import has completed.
 */
internal class ImportRoute(
    private val app: SoldariaApp,
    private val toursWire: WebScreenHandle,
    private val navController: NavHostController,
    private val importWish: MutableState<ImportWish?>,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        val importViewModel: ImportViewModel = viewModel(factory = SoldariaViewModelFactory(app))
        val importState by importViewModel.state.collectAsState()
        val wish = importWish.value
        // The effect is keyed on the state, so it restarts only when the state changes. The reload
        // fires once for each change into Complete, not on every recomposition.
        LaunchedEffect(importState) {
            if (importState is ImportViewModel.State.Complete) {
                toursWire.reload()
            }
        }
        ImportScreen(
            model = importViewModel,
            back = { navController.popBackStack() },
            open = { id -> navController.navigate("player/$id") },
            done = { navController.popBackStack("tours", false) },
            preparedImport = wish,
        )
    }
}
