/*
 * Draws the tab pages outside the navigation graph, whose tab destinations stay empty and only
 * handle back. TabLayer follows the current route and keeps the last tab shown while other screens
 * lie on top. It also keeps each tab's saveable state apart by route. During a back gesture the
 * page scales and shifts with the progress of that tab's HomeBackState.
 */
package app.soldaria.ui

import androidx.activity.compose.PredictiveBackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState

import app.soldaria.SoldariaApp
import kotlin.coroutines.cancellation.CancellationException

/**
 * Routes that count as tab pages; any other current route hides the layer.
 */
private val TAB_ROUTES = listOf("tours", "discover", "profile")

/**
 * Hält die drei Tab-Seiten unter dem NavHost und zeigt die des aktuellen Tabs; unter anderen
 * Screens bleibt der zuletzt gezeigte Tab verdeckt liegen. Die Zurück-Geste zieht die Seite mit.
 */
@Composable
internal fun TabLayer(
    navController: NavHostController,
    bottomInset: Dp,
    tabBackStates: Map<String, HomeBackState?>,
    webStates: Int,
    tabContent: @Composable (String) -> Unit,
) {
    val route = navController.currentBackStackEntryAsState().value?.destination?.route
    var shown by remember { mutableStateOf("tours") }
    // Updated during composition; when the route is not a tab, shown keeps the last tab.
    if (route in TAB_ROUTES) shown = route!!
    val holder = rememberSaveableStateHolder()
    // webStates changes when the WebView store was trimmed: the new value recomposes the pages.
    val back = tabBackStates[shown]
    Box(
        Modifier.fillMaxSize().padding(bottom = bottomInset).graphicsLayer {
            // Example: progress 0.5 gives a scale of 0.95 and a shift of 2.5 % of the width.
            val p = back?.progress?.value ?: 0f
            scaleX = 1f - p * 0.1f
            scaleY = 1f - p * 0.1f
            // Shifts right unless fromLeft is false; without a back state, p is 0 and nothing
            // moves.
            translationX = (if (back?.fromLeft != false) 1 else -1) * p * size.width * 0.05f
            // Another screen over the tabs covers the page it keeps.
            alpha = if (route == null || route in TAB_ROUTES) 1f else 0f
        },
    ) {
        // Keyed by shown, so each tab keeps its rememberSaveable state across switches.
        holder.SaveableStateProvider(shown) { tabContent(shown) }
    }
}

/**
 * Registriert einen Tab. Die Seite selbst zeichnet [TabLayer]; die Route trägt nur die
 * Zurück-Geste: außer auf "tours" führt sie zu "tours".
 */
internal fun NavGraphBuilder.AngemeldeteNavigationTab(
    app: SoldariaApp,
    tabBack: Map<String, HomeBackState?>,
    navController: NavHostController,
    tabRoute: String,
) {
    composable(route = tabRoute) {
        val state = tabBack[tabRoute]
        // Disabled on tours, so back there goes to the system; on other tabs it needs a back state
        // and leads to tours.
        PredictiveBackHandler(enabled = tabRoute != "tours" && state != null) { events ->
            try {
                // Feeds the gesture progress into the state; when the flow completes, the gesture
                // was committed.
                events.collect(HomeBackProgressCollector(state!!))
                switchTab(navController, "tours")
                // Snapped back to 0 after switching, so tours is not drawn shrunk.
                state.progress.snapTo(0f)
            } catch (e: CancellationException) {
                // A cancelled gesture resets the progress, and the exception is rethrown so the
                // cancellation still propagates.
                resetHomeBackProgress(state!!)
                throw e
            }
        }
        // Empty on purpose: the visible page comes from TabLayer.
        Box(Modifier.fillMaxSize())
    }
}
