/*
 * Shows one medium of a tour full screen by reading the tour and medium ids from the back-stack
 * entry, getting a PhotoViewModel for them through the app's factory, and handing it to
 * MediumFullscreen with a back action that pops the stack.
 */
package app.soldaria.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import app.soldaria.SoldariaApp

/** Ein Foto oder Video einer Tour im Vollbild. */
class MediumDestination(
    private val app: SoldariaApp,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, ziel: NavBackStackEntry) {
        // If either id is missing the composable returns early and draws nothing instead of
        // failing.
        val tourId = ziel.arguments?.getString("tourId") ?: return
        val mediumId = ziel.arguments?.getString("mediumId") ?: return
        // The model lives in the current ViewModelStoreOwner, so the factory only runs when no
        // PhotoViewModel is stored there yet.
        val model = viewModel<PhotoViewModel>(
            factory = SoldariaViewModelFactory(app, tourId = tourId, mediumId = mediumId),
        )
        MediumFullscreen(
            viewModel = model,
            back = { navController.popBackStack() },
        )
    }
}
