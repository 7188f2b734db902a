/*
 * Lays out the bottom navigation area as one column holding the update bar, the live recording
 * strip and the tab bar, and converts the column's measured pixel height to Dp for the shared
 * barHeight state. The recording strip is driven by the stripRecording and collapseHint states,
 * and its collapse callback writes collapseHint back to false. Tab taps go through onTabTarget,
 * which compares the tapped target with the current route to choose between reselecting a web
 * screen and switching tabs.
 */
package app.soldaria.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.navigation.NavHostController

import app.soldaria.SoldariaApp
import app.soldaria.recording.ActiveRecording
import app.soldaria.recording.RecordIntent
import app.soldaria.update.UpdateBar

// The column stacking the update bar, the live recording strip and the bottom tab bar;
// it reports its height into barHeight.
internal class NavigationBarContent(
    private val density: Density,
    private val barHeight: MutableState<Dp>,
    private val app: SoldariaApp,
    private val updateBusy: Boolean,
    private val stripRecording: MutableState<ActiveRecording?>,
    private val route: String,
    private val toursWire: WebScreenHandle,
    private val discoverWire: WebScreenHandle,
    private val profileWire: WebScreenHandle,
    private val navController: NavHostController,
    private val collapseHint: MutableState<Boolean>,
) {
    @Composable
    fun Content(scope: AnimatedVisibilityScope) {
        // Keyed on density so the same callback instance survives recompositions and is rebuilt
        // only when density changes; for example, a 168 px tall column at density 2.0 stores 84
        // dp.
        val onSize: (IntSize) -> Unit = remember(density) {
            {
                barHeight.value = with(density) { it.height.toDp() }
            }
        }
        Column(
            modifier = Modifier.onSizeChanged(onSize),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Update bar, then the live recording strip, then the tab bar.
            UpdateBar(app = app, busy = updateBusy)
            // Reading these .value fields during composition makes Content recompose when the
            // recording or the collapse hint changes.
            val recording = stripRecording.value
            val onRecord: () -> Unit = remember { { RecordIntent.request() } }
            val collapsed = collapseHint.value
            val onCollapse: () -> Unit = remember { { collapseHint.value = false } }
            RecordingBarSlot(recording, onRecord, collapsed, onCollapse)
            // Route is a key because the lambda captures it; without it, a stale route would turn
            // a tab switch into a reselect.
            val onTab: (String) -> Unit = remember(route, toursWire, discoverWire, profileWire, navController) {
                { target ->
                    onTabTarget(route, toursWire, discoverWire, profileWire, navController, target)
                }
            }
            TabBar(route, onTab)
        }
    }

    // Re-tapping the active tab reselects its screen (Discover, Profile or My Tours);
    // a different tab just switches.
    private fun onTabTarget(
        route: String,
        toursWire: WebScreenHandle,
        discoverWire: WebScreenHandle,
        profileWire: WebScreenHandle,
        navController: NavHostController,
        target: String,
    ) {
        // For example, with route "discover", tapping "discover" calls discoverWire.reselect(),
        // while tapping "profile" calls switchTab.
        if (target == route) {
            // Tabs without a web screen have nothing to reselect.
            val handle = when (target) {
                "tours" -> toursWire
                "discover" -> discoverWire
                "profile" -> profileWire
                else -> null
            }
            handle?.reselect()
        } else {
            switchTab(navController, target)
        }
    }
}
