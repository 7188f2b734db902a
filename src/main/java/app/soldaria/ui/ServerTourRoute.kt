/*
 * Composes ServerTourScreen for the serverId in the back stack entry, using a view model built by
 * a factory that receives that id.
 */
package app.soldaria.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import app.soldaria.SoldariaApp

/**
 * Route for a single server tour. Going back pops the stack; opening a tour goes to the player.
 */
internal class ServerTourRoute(
    private val app: SoldariaApp,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        ziel: NavBackStackEntry,
    ) {
        // A missing serverId argument leaves this entry empty, with nothing composed.
        val serverId = ziel.arguments?.getString("serverId") ?: return
        val factory = SoldariaViewModelFactory(app, serverId)
        val model: ServerTourViewModel = viewModel(factory = factory)
        ServerTourScreen(
            model,
            back = { navController.popBackStack() },
            abspielen = { id -> navController.navigate("player/$id") },
        )
    }
}
