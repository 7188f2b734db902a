package app.soldaria.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.soldaria.SoldariaApp

/* ----------------------------------------------------------------------------
 *  NAV GRAPH — destinations
 * ---------------------------------------------------------------------------- */

/**
 * Feedback-Screen. Der optionale Feedback-Typ kommt aus dem Routen-Argument
 * `kind`. Der eingegebene Text geht samt Typ und Kontext an
 * apiClient.sendFeedback.
 */
internal class FeedbackDestination(
    private val app: SoldariaApp,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // kind stays null when the entry has no arguments or the route carries no `kind`.
        // Back only pops this entry, and sending does not navigate away from here.
        FeedbackScreen(
            send = { text, kind, context ->
                app.apiClient.sendFeedback(text, kind, context)
            },
            back = { navController.popBackStack() },
            kind = entry.arguments?.getString("kind"),
        )
    }
}
