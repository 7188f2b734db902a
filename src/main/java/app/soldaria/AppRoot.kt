/*
 * Chooses the root screen from the stored account and the saved entry step, and hosts the
 * signed-in shell. SignedIn holds the shell's shared state as remembered MutableState holders and
 * passes them to AngemeldeteNavigation. The composable that AngemeldeteNavigation returns is
 * invoked at once, and the sheets for a new tour, the permission primer and an interrupted tour
 * are drawn over it. Requests from outside arrive through the ShellIntent, ImportIntent and
 * RecordIntent flows, each collected in its own effect and cleared once handled. Starting or
 * resuming a recording first checks the location permission, and may go through the primer and the
 * system dialog before RecordingService is called and the "aufzeichnung" route opens.
 */
package app.soldaria

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import app.soldaria.data.TourType
import app.soldaria.importing.ImportIntent
import app.soldaria.importing.ImportWish
import app.soldaria.importing.restartsImport
import app.soldaria.recording.ActiveRecording
import app.soldaria.recording.InterruptionFate
import app.soldaria.recording.Interruptions
import app.soldaria.recording.RecordIntent
import app.soldaria.recording.RecordingService
import app.soldaria.recording.RecordingState
import app.soldaria.ui.AngemeldeteNavigation
import app.soldaria.ui.EntryFlow
import app.soldaria.ui.EntryStep
import app.soldaria.ui.HomeBackState
import app.soldaria.ui.Ink
import app.soldaria.ui.LifecycleObserverRemover
import app.soldaria.ui.Muted
import app.soldaria.ui.NewTourSheet
import app.soldaria.ui.Night
import app.soldaria.ui.NightSurface
import app.soldaria.ui.OnboardingScreen
import app.soldaria.ui.PermissionNeed
import app.soldaria.ui.PermissionPrimerContent
import app.soldaria.ui.PermissionStance
import app.soldaria.ui.PrimaryButton
import app.soldaria.ui.RefreshOnListenCollector
import app.soldaria.ui.SecondaryButton
import app.soldaria.ui.ShellIntent
import app.soldaria.ui.StartDestination
import app.soldaria.ui.Startwunsch
import app.soldaria.ui.TabPage
import app.soldaria.ui.TourListSignal
import app.soldaria.ui.WebScreenHandle
import app.soldaria.ui.checkTokenStillValid
import app.soldaria.ui.completeOnboarding
import app.soldaria.ui.dropsWishes
import app.soldaria.ui.finishTour
import app.soldaria.ui.isResumed
import app.soldaria.ui.locationServicesOn
import app.soldaria.ui.markLocationAsked
import app.soldaria.ui.openAppSettings
import app.soldaria.ui.permissionGranted
import app.soldaria.ui.permissionKey
import app.soldaria.ui.permissionRationale
import app.soldaria.ui.permissionStance
import app.soldaria.ui.primerCopy
import app.soldaria.ui.resumeInterruptedTour
import app.soldaria.ui.startDestination
import app.soldaria.ui.switchTab
import app.soldaria.update.NewsSheetHost
import app.soldaria.update.UpdateCheck
import kotlinx.coroutines.launch

/**
 * The tab routes. The bar shows only on these routes, or while no route is known yet. A
 * ShellIntent target in this set switches tabs instead of being pushed, and each route gets its
 * own HomeBackState.
 */
private val TAB_ROUTES = setOf("tours", "discover", "profile")

/** The app's root: loading, onboarding, the entry flow or the signed-in shell, by the stored account. */
@Composable
fun AppRoot() {
    // The cast succeeds only when the application object is a SoldariaApp; any other Application
    // throws ClassCastException here.
    val app = LocalContext.current.applicationContext as SoldariaApp
    // This is null until the account flow first emits, so the first composition sees no account.
    val account by app.settings.account.collectAsState(null)
    // Saved across recreation, so the entry flow comes back at the same step. It is reset to DOOR
    // when the entry flow reports done.
    var step by rememberSaveable { mutableStateOf(EntryStep.DOOR) }
    val destination = startDestination(account, step)
    val scope = rememberCoroutineScope()
    // Wishes from outside (a shortcut, a shared file, the record button) don't outlive a signed-out start.
    LaunchedEffect(destination) {
        if (dropsWishes(destination)) {
            ShellIntent.clear()
            ImportIntent.clear()
            RecordIntent.clear()
        }
    }
    when (destination) {
        StartDestination.LOADING -> Box(Modifier.fillMaxSize().background(Night))
        StartDestination.ONBOARDING -> OnboardingScreen(onDone = { scope.launch { completeOnboarding(app) } })
        // revoked is true only when an account exists and its tokenRevoked flag is set; a null
        // account gives false.
        StartDestination.ENTRY -> EntryFlow(
            app, step,
            onStep = { step = it },
            onDone = { step = EntryStep.DOOR },
            revoked = account?.tokenRevoked == true,
        )
        // The theme's background under every screen, and its light text colour for text without one.
        StartDestination.APP -> Surface(color = MaterialTheme.colorScheme.background) { SignedIn(app) }
    }
}

/**
 * The signed-in shell. Its state lives in holders remembered here, because AngemeldeteNavigation,
 * the sheets and the intent collectors below all read and write the same instances.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SignedIn(app: SoldariaApp) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val navController = rememberNavController()
    // This is null before the graph has a back stack entry. barVisible treats that case like a
    // tab, so the bar shows from the start.
    val route = navController.currentBackStackEntryAsState().value?.destination?.route
    val navScope = rememberCoroutineScope()
    // Each tab keeps one handle for the life of the shell, so the tab page and the TourListSignal
    // collector always address the same object.
    val toursWire = remember { WebScreenHandle() }
    val discoverWire = remember { WebScreenHandle() }
    val profileWire = remember { WebScreenHandle() }
    // All three tab routes start with a fresh HomeBackState. The value type is nullable, but every
    // entry is filled.
    val tabBack = remember { TAB_ROUTES.associateWith<String, HomeBackState?> { HomeBackState() } }
    val barHeight = remember { mutableStateOf(0.dp) }
    val barVisible = route == null || route in TAB_ROUTES
    val tabInset = remember { mutableStateOf(0.dp) }
    // Written during composition, so the inset follows the bar's visibility at once. For example,
    // a bar height of 56.dp gives 56.dp on "tours" and 0.dp on "aufzeichnung".
    tabInset.value = if (barVisible) barHeight.value else 0.dp
    val activeRecording = RecordingState.current.collectAsState()
    val stripRecording = remember { mutableStateOf<ActiveRecording?>(null) }
    // Mirrors the live recording on every recomposition; a null recording clears it.
    stripRecording.value = activeRecording.value
    val newTour = remember { mutableStateOf(false) }
    val importWish = remember { mutableStateOf<ImportWish?>(null) }
    // asking holds the tour id and the question about that tour. sheetWanted separately controls
    // whether the sheet shows, so dismissing hides the sheet but keeps the question for a later
    // record request.
    val asking = remember { mutableStateOf<Pair<String, InterruptionFate.Ask>?>(null) }
    val sheetWanted = remember { mutableStateOf(false) }
    val collapseHint = remember { mutableStateOf(false) }
    // Starts empty until the settings flow emits. Whether the location key is in this set is one
    // input to the permission stance.
    val askedPermissions = app.settings.askedPermissions.collectAsState(emptySet())

    // A new tour or a resumed one waits for the location permission; the primer explains it first.
    var startwunsch by remember { mutableStateOf<Startwunsch?>(null) }
    // The tour to resume once the location permission is granted. It is passed to
    // resumeInterruptedTour and read by the permission callback.
    val resumeWanted = remember { mutableStateOf<String?>(null) }
    val primer = remember { mutableStateOf<Pair<PermissionNeed, PermissionStance>?>(null) }
    // Starts the service first and only then pushes the recording route.
    val begin: (TourType) -> Unit = { type ->
        RecordingService.start(context, type)
        navController.navigate("aufzeichnung")
    }
    // Clears the question before resuming, so a later record request won't show the interrupted
    // sheet for this tour again.
    val doResume: (String) -> Unit = { tourId ->
        asking.value = null
        RecordingService.resume(context, tourId)
        navController.navigate("aufzeichnung")
    }
    // A grant acts on whichever wish is set, a new tour type or a tour id. Both wishes are cleared
    // afterwards whatever the result, so a denial drops them.
    val locationAsk = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            startwunsch?.tourType?.let(begin)
            resumeWanted.value?.let(doResume)
        }
        startwunsch = null
        resumeWanted.value = null
    }
    // The mark is launched in navScope and is not awaited, so the system dialog opens immediately.
    val askSystem: () -> Unit = {
        navScope.launch { markLocationAsked(app) }
        locationAsk.launch(Manifest.permission.ACCESS_FINE_LOCATION)
    }
    // Closes the new tour sheet, then branches on the stance. If the permission is granted and
    // location services are on, the tour starts at once. If the permission is granted but services
    // are off, the wish is kept and the location services primer shows with the SETTINGS stance.
    // Any other stance keeps the wish and shows the location primer with that stance.
    val starten: (TourType) -> Unit = { type ->
        newTour.value = false
        val stance = permissionStance(
            permissionGranted(context, PermissionNeed.LOCATION),
            permissionRationale(context, PermissionNeed.LOCATION),
            askedPermissions.value.contains(permissionKey(PermissionNeed.LOCATION)),
        )
        when {
            stance == PermissionStance.GRANTED && locationServicesOn(context) -> begin(type)
            stance == PermissionStance.GRANTED -> {
                startwunsch = Startwunsch(type)
                primer.value = PermissionNeed.LOCATION_SERVICES to PermissionStance.SETTINGS
            }
            else -> {
                startwunsch = Startwunsch(type)
                primer.value = PermissionNeed.LOCATION to stance
            }
        }
    }

    // Only a true value counts. The flag is cleared before the request is handled. A running
    // recording opens its screen; a pending interrupted question shows that sheet again; otherwise
    // the new tour sheet opens.
    LaunchedEffect(Unit) {
        RecordIntent.pending.collect { wanted ->
            if (!wanted) return@collect
            RecordIntent.clear()
            when {
                RecordingState.current.value != null -> navController.navigate("aufzeichnung")
                asking.value != null -> sheetWanted.value = true
                else -> newTour.value = true
            }
        }
    }
    // Null means nothing is pending. A tab route goes through switchTab, any other route is
    // pushed, and the intent is cleared after navigating.
    LaunchedEffect(Unit) {
        ShellIntent.tab.collect { target ->
            if (target == null) return@collect
            if (target in TAB_ROUTES) switchTab(navController, target) else navController.navigate(target)
            ShellIntent.clear()
        }
    }
    // The import screen opens only when restartsImport accepts the arriving wish against the
    // current one. The intent is cleared either way, so a rejected wish is dropped.
    LaunchedEffect(Unit) {
        ImportIntent.pending.collect { arriving ->
            if (arriving == null) return@collect
            if (restartsImport(importWish.value, arriving)) {
                importWish.value = arriving
                navController.navigate("import")
            }
            ImportIntent.clear()
        }
    }
    LaunchedEffect(Unit) {
        // One collector refreshes all three tab handles from the tour list changes.
        TourListSignal.changes.collect(RefreshOnListenCollector(toursWire, discoverWire, profileWire))
    }
    // Interrupted tours are looked at once the shell shows; the newest keeper gets the question.
    LaunchedEffect(Unit) {
        // Ends quietly when triage yields no tour id or the repository has no such tour. Only an
        // Ask fate opens the sheet; any other fate leaves nothing for the shell to do.
        val tourId = Interruptions.triage(app) ?: return@LaunchedEffect
        val tour = app.repository.tour(tourId) ?: return@LaunchedEffect
        (Interruptions.fate(app, tour) as? InterruptionFate.Ask)?.let {
            asking.value = tourId to it
            sheetWanted.value = true
        }
    }
    // On every return to the app the token is checked; a revoked one leads back to the entry flow.
    val owner = LocalLifecycleOwner.current
    // Keyed on the owner: a new owner disposes the old registration through
    // LifecycleObserverRemover and registers a fresh observer.
    DisposableEffect(owner) {
        val observer = LifecycleEventObserver { source, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // The state is read again inside the coroutine. The token check runs only if
                // isResumed accepts the state at that moment, not merely because the event
                // arrived.
                navScope.launch { if (isResumed(source.lifecycle.currentState)) checkTokenStillValid(app) }
            }
        }
        owner.lifecycle.addObserver(observer)
        LifecycleObserverRemover(owner, observer)
    }

    // AngemeldeteNavigation returns a composable, and the trailing () invokes it in this
    // composition. updateBusy is true while a recording runs.
    AngemeldeteNavigation(
        navController = navController,
        tabInset = tabInset,
        tabBack = tabBack,
        app = app,
        tabContent = { tab ->
            TabPage(app, navController, tab, when (tab) {
                "discover" -> discoverWire
                "profile" -> profileWire
                else -> toursWire
            }, newTour)
        },
        activeRecording = activeRecording,
        newTour = newTour,
        importWish = importWish,
        toursWire = toursWire,
        context = context,
        navScope = navScope,
        barVisible = barVisible,
        asking = asking,
        sheetWanted = sheetWanted,
        collapseHint = collapseHint,
        density = density,
        barHeight = barHeight,
        updateBusy = activeRecording.value != null,
        stripRecording = stripRecording,
        route = route,
        discoverWire = discoverWire,
        profileWire = profileWire,
    )()

    if (newTour.value) NewTourSheet(schliessen = { newTour.value = false }, starten = starten)
    // Dismissing clears the primer and both pending wishes, so a later grant starts nothing.
    // Confirming clears only the primer and keeps the wishes for the permission callback. It then
    // opens the app settings for the SETTINGS stance and otherwise asks the system.
    primer.value?.let { (need, stance) ->
        ModalBottomSheet(onDismissRequest = { primer.value = null; startwunsch = null; resumeWanted.value = null }) {
            PermissionPrimerContent(
                copy = primerCopy(need, stance),
                onConfirm = {
                    primer.value = null
                    if (stance == PermissionStance.SETTINGS) openAppSettings(context) else askSystem()
                },
                onDismiss = { primer.value = null; startwunsch = null; resumeWanted.value = null },
                icon = Icons.Outlined.LocationOn,
            )
        }
    }
    // Read into a local, so the callbacks below keep this question even if asking changes before
    // they run.
    val question = asking.value
    if (question != null && sheetWanted.value) {
        InterruptedSheet(
            ask = question.second,
            onDismiss = { sheetWanted.value = false },
            onResume = {
                sheetWanted.value = false
                navScope.launch {
                    // Receives the shared holders (resumeWanted, primer, askedPermissions) and the
                    // callbacks, so the resume path can reuse the same primer and permission flow
                    // as a new tour.
                    resumeInterruptedTour(
                        app, question.first, navScope, System.currentTimeMillis(), context,
                        doResume, askSystem, askedPermissions, resumeWanted, primer,
                    )
                }
            },
            onFinish = {
                sheetWanted.value = false
                asking.value = null
                navScope.launch { finishTour(app, question.first) }
            },
        )
    }
    // The update check and the news sheet use the same running-recording condition as updateBusy
    // above.
    UpdateCheck(app, busy = activeRecording.value != null)
    NewsSheetHost(app, recording = activeRecording.value != null)
}

/** The question about an interrupted recording: go on with it or finish it. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun InterruptedSheet(
    ask: InterruptionFate.Ask,
    onDismiss: () -> Unit,
    onResume: () -> Unit,
    onFinish: () -> Unit,
) {
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = NightSurface) {
        Column(
            Modifier.fillMaxWidth().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(stringResource(R.string.record_interrupted_title), color = Ink, style = MaterialTheme.typography.headlineSmall)
            // With needsLocation, both this text and the resume button's label switch to their
            // location variants.
            Text(
                stringResource(if (ask.needsLocation) R.string.record_interrupted_location_text else R.string.record_interrupted_text),
                color = Muted,
            )
            PrimaryButton(onClick = onResume, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(if (ask.needsLocation) R.string.record_interrupted_allow_location else R.string.record_interrupted_resume))
            }
            SecondaryButton(stringResource(R.string.record_interrupted_finish), onFinish, Modifier.fillMaxWidth())
        }
    }
}
