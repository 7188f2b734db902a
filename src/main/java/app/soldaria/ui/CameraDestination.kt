/*
 * Renders the camera screen as a navigation destination, sending its back action to pop the back
 * stack and reading the capture mode from the entry's arguments.
 */
package app.soldaria.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import app.soldaria.camera.CameraScreen

/** Der Kamera-Screen; das Argument `mode` = "video" schaltet auf Video. */
class CameraDestination(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, ziel: NavBackStackEntry) {
        // A missing argument bundle or mode argument yields false, so photo capture is the
        // default.
        CameraScreen(
            onBack = { navController.popBackStack() },
            video = ziel.arguments?.getString("mode") == "video",
        )
    }
}
