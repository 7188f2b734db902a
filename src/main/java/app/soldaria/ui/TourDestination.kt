/*
 * Shows a locally stored tour by taking the tour id from the back-stack entry, getting a
 * TourViewModel for it through the app's factory, and passing it to TourScreen with actions that
 * pop the stack or navigate to the player and photo routes.
 */
package app.soldaria.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import app.soldaria.SoldariaApp

/** Eine lokale Tour. */
class TourDestination(
    private val app: SoldariaApp,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, ziel: NavBackStackEntry) {
        // Without a tourId nothing is rendered.
        val tourId = ziel.arguments?.getString("tourId") ?: return
        val model = viewModel<TourViewModel>(
            factory = SoldariaViewModelFactory(app, tourId = tourId),
        )
        // The photo route reuses this entry's tourId, so tour "t1" and medium "m5" lead to
        // "foto/t1/m5", while the player route takes only the server id.
        TourScreen(
            viewModel = model,
            back = { navController.popBackStack() },
            abspielen = { serverId -> navController.navigate("player/$serverId") },
            toPhoto = { mediumId -> navController.navigate("foto/$tourId/$mediumId") },
        )
    }
}
