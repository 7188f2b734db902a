/*
 * Builds the signed-in screen as three layers in one Box: the tab pages, a NavHost holding every
 * other screen, and the bottom bar on top. The constructor gathers the shared state that screens
 * and the bar read and write. The NavHost graph is kept by remember and rebuilt only when one of
 * its keys changes. Plain values such as barVisible, updateBusy and route are fixed for an
 * instance, while the MutableState fields carry changes between screens and the bar.
 */
package app.soldaria.ui

import android.content.Context
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.compose.NavHost
import androidx.navigation.navArgument

import app.soldaria.SoldariaApp
import app.soldaria.importing.ImportWish
import app.soldaria.recording.ActiveRecording
import app.soldaria.recording.InterruptionFate

import kotlinx.coroutines.CoroutineScope

/**
 * Tab-Navigation: [TabLayer] hält die Tab-Seiten, darüber liegt
 * [NavHost] mit den übrigen Screens; ganz oben die Leiste, die nur
 * bei Bedarf eingeblendet wird.
 **/
class AngemeldeteNavigation(
    private val navController: NavHostController,
    private val tabInset: State<Dp>,
    private val tabBack: Map<String, HomeBackState?>,
    private val app: SoldariaApp,
    private val tabContent: @Composable (String) -> Unit,
    private val activeRecording: State<ActiveRecording?>,
    private val newTour: MutableState<Boolean>,
    private val importWish: MutableState<ImportWish?>,
    private val toursWire: WebScreenHandle,
    private val context: Context,
    private val navScope: CoroutineScope,
    private val barVisible: Boolean,
    private val asking: MutableState<Pair<String, InterruptionFate.Ask>?>,
    private val sheetWanted: MutableState<Boolean>,
    private val collapseHint: MutableState<Boolean>,
    private val density: Density,
    private val barHeight: MutableState<Dp>,
    private val updateBusy: Boolean,
    private val stripRecording: MutableState<ActiveRecording?>,
    private val route: String?,
    private val discoverWire: WebScreenHandle,
    private val profileWire: WebScreenHandle
) {
    /**
     * Declared as a composable invoke operator, so an instance is called like a composable
     * function.
     */
    @Composable
    operator fun invoke() {
        // tabInset.value is read during composition, so a new inset recomposes the tab layer.
        Box(Modifier.fillMaxSize()) {
            // Box stacks children in declaration order, so every NavHost screen draws over the tab
            // pages.
            TabLayer(
                navController = navController,
                bottomInset = tabInset.value,
                tabBackStates = tabBack,
                webStates = app.webScreens.trims,
                tabContent = tabContent,
            )
            // Screens blenden beim Vor- und Zurücknavigieren nur ein und aus.
            val fading: AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition = {
                fadeIn(Motion.effect())
            }
            // Both lambdas ignore the destination, so every screen gets the same fade.
            val fadingOut: AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition = {
                fadeOut(Motion.effect())
            }
            // Der Graph wird gemerkt, damit er bei Recompositions nicht neu gebaut wird.
            val navGraph = remember(app, tabBack, navController, activeRecording, importWish, newTour, toursWire, context, navScope) {{ graph: NavGraphBuilder ->
                graph.AngemeldeteNavigationTab(app = app, tabBack = tabBack, navController = navController, tabRoute = "tours")
                // "tours-native" is a separate route string from the "tours" tab, and routes are
                // matched by their full pattern, so the two never collide.
                graph.composable(route = "tours-native") {
                    // The start screen reads activeRecording and can write newTour, asking and
                    // sheetWanted; asking and sheetWanted are not remember keys, but as
                    // MutableState holders their new values still reach the screen.
                    StartScreenContent(app, navController, activeRecording, newTour, asking, sheetWanted)(this, it)
                }
                // The import wish travels as shared state, not as a route argument.
                graph.composable(route = "import") {
                    // The import screen gets the same toursWire handle the bar gets.
                    ImportRoute(app, toursWire, navController, importWish)(this, it)
                }
                // Each tab route is registered once through the same helper as "tours", sharing
                // tabBack and navController.
                graph.AngemeldeteNavigationTab(app = app, tabBack = tabBack, navController = navController, tabRoute = "discover")
                // These two tab routes are registered the same way as "tours", the start
                // destination.
                graph.AngemeldeteNavigationTab(app = app, tabBack = tabBack, navController = navController, tabRoute = "profile")
                // handle is a required path segment. "webprofile" alone does not reach this
                // screen.
                graph.composable(route = "webprofile/{handle}", arguments = listOf(navArgument(name = "handle") {type = NavType.StringType})) {
                    // The handle reaches the screen as a string argument of the back stack entry
                    // it is given.
                    ForeignProfileContent(app, navController, context)(this, it)
                }
                graph.composable(route = "account") {
                    // Account and device take no arguments and are not handed the transition scope
                    // or the entry.
                    NavigationAccountContent(app, navController, context)
                }
                graph.composable(route = "device") {
                    NavigationDeviceContent(app, navController)
                }
                // kind is nullable with a null default, so plain "rueckmeldung" without a query
                // still matches. A null default on a StringType argument needs nullable = true.
                graph.composable(
                    route = "rueckmeldung?kind={kind}",
                    arguments = listOf(navArgument(name = "kind") {
                        type = NavType.StringType
                        nullable = true
                        defaultValue = null
                    }),
                ) {
                    // With no query, the screen's entry holds kind as null.
                    FeedbackDestination(app, navController)(this, it)
                }
                graph.composable(route = "aufzeichnung") {
                    // collapseHint is shared with the bar, so this screen and the bar see the same
                    // value.
                    RecordingDestination(navController, navScope, app, collapseHint)(this, it)
                }
                // Opening "kamera" without a query gives mode the value "photo".
                graph.composable(
                    route = "kamera?mode={mode}",
                    arguments = listOf(
                        navArgument(name = "mode") {
                            // mode is not nullable, so leaving it out gives the default rather
                            // than null.
                            type = NavType.StringType
                            defaultValue = "photo"
                        },
                    ),
                ) {
                    // The camera screen is handed only navController; its mode comes through the
                    // route.
                    CameraDestination(navController)(this, it)
                }
                // Both ids are path segments, so a route lacking either one matches no destination
                // here.
                graph.composable(
                    route = "foto/{tourId}/{mediumId}",
                    arguments = listOf(
                        navArgument(name = "tourId") { type = NavType.StringType },
                        navArgument(name = "mediumId") { type = NavType.StringType },
                    ),
                ) {
                    MediumDestination(app, navController)(this, it)
                }
                // "tour" and "servertour" are distinct prefixes, so a local tour id and a server
                // id never reach the same screen.
                graph.composable(
                    route = "tour/{tourId}",
                    arguments = listOf(navArgument(name = "tourId") { type = NavType.StringType }),
                ) {
                    TourDestination(app, navController)(this, it)
                }
                graph.composable(
                    route = "servertour/{serverId}",
                    arguments = listOf(navArgument(name = "serverId") { type = NavType.StringType }),
                ) {
                    ServerTourRoute(app, navController)(this, it)
                }
                // serverId is required in the path. back is optional and falls back to "tours"
                // when the query is left out.
                graph.composable(
                    route = "player/{serverId}?back={back}",
                    arguments = listOf(
                        navArgument(name = "serverId") { type = NavType.StringType },
                        navArgument(name = "back") {
                            // Example: "player/42" opens with back "tours", and
                            // "player/42?back=discover" opens with back "discover".
                            type = NavType.StringType
                            defaultValue = "tours"
                        },
                    ),
                ) {
                    PlayerRoute(app, navController)(this, it)
                }
            } }
            // startDestination "tours" must match the route that AngemeldeteNavigationTab
            // registers for tabRoute "tours". Navigation can't start on a route the graph lacks.
            // The same fade lambdas serve push and pop, so going back looks like going forward.
            NavHost(navController = navController, startDestination = "tours", modifier = Modifier.fillMaxSize(), enterTransition = fading, exitTransition = fadingOut, popEnterTransition = fading, popExitTransition = fadingOut, builder = navGraph)
            // The bar is declared last in the Box, so it draws above both TabLayer and NavHost.
            // The `{ it }` offset is the bar's full height, so it slides from just below its own
            // bottom edge: a bar 56 dp tall starts 56 dp lower.
            AnimatedVisibility(
                visible = barVisible,
                modifier = Modifier.align(Alignment.BottomCenter),
                enter = slideInVertically(Motion.effect()) { it } + fadeIn(Motion.effect()),
                exit = slideOutVertically(Motion.effect()) { it } + fadeOut(Motion.effect()),
            ) { NavigationBarContent(density = density, barHeight = barHeight, app = app, updateBusy = updateBusy, stripRecording = stripRecording, route = route.orEmpty(), toursWire = toursWire, discoverWire = discoverWire, profileWire = profileWire, navController = navController, collapseHint = collapseHint).Content(this) }
        }
    }
}
