/*
 * Shows the device page by getting a DeviceViewModel built through the app's factory and wiring
 * its feedback and back actions to the navigation controller.
 */
package app.soldaria.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import app.soldaria.SoldariaApp

/** Geräte-Seite mit [DeviceScreen] und [DeviceViewModel]. */
@Composable
internal fun NavigationDeviceContent(
    app: SoldariaApp,
    navController: NavHostController,
) {
    // viewModel returns the existing instance for the current owner; the factory is only used when
    // none exists yet.
    val deviceModel = viewModel<DeviceViewModel>(factory = SoldariaViewModelFactory(app))
    DeviceScreen(
        viewModel = deviceModel,
        onFeedback = remember(navController) { { navController.navigate("rueckmeldung") } },
        onBack = remember(navController) { { navController.popBackStack() } },
    )
}
