/*
 * Gathers what the player needs from the back stack entry and the app settings, then hands it to
 * PlayerScreen with a back callback that pops the stack.
 */
package app.soldaria.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import app.soldaria.BuildConfig
import app.soldaria.SoldariaApp
import app.soldaria.R
import app.soldaria.upload.entryServer

internal class PlayerRoute(
    private val app: SoldariaApp,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        ziel: NavBackStackEntry,
    ) {
        // Without a serverId argument nothing is composed for this entry.
        val serverId = ziel.arguments?.getString("serverId") ?: return
        // Falls back to "tours" when the route was opened without a back argument.
        val exitTarget = ziel.arguments?.getString("back") ?: "tours"
        val remoteServer = app.serverUrl()
        // When entryServer returns null, the remote serverUrl from the app is passed to the screen
        // instead.
        val server = entryServer(BuildConfig.DEBUG, remoteServer)
        val language = webLanguage(app.settings.lastAccount.language, stringResource(R.string.shared_language_tag))
        PlayerScreen(
            serverUrl = server ?: remoteServer,
            serverTourId = serverId,
            language = language,
            prepareSession = { forceExternalAuth -> prepareWebSession(app, forceExternalAuth) },
            back = { navController.popBackStack() },
            exitTarget = exitTarget,
        )
    }
}
