/*
 * Shows one scrolling list that merges the view model's local and server tours, filtered and
 * sorted by a saveable TourFilter, with empty states for "no tours" and "nothing matches". The
 * merged entries feed both tourFacets, which supplies the filter options, and applyTourFilter,
 * which produces the visible list, so the options come from every tour and not only the visible
 * ones. The list's scroll position drives a 0–1 collapse fraction that the overlaid header and the
 * record button both read. The nullable `open` and `shareTour` states pick the one bottom sheet
 * shown at a time, and each dismiss callback clears its state. Tours are refreshed on every resume
 * and whenever no recording is running.
 */
package app.soldaria.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.VisibilityThreshold
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material.icons.outlined.Landscape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.mapSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import app.soldaria.SoldariaApp
import app.soldaria.R
import app.soldaria.data.TourEntity
import app.soldaria.data.TourStatus
import app.soldaria.recording.RecordingState
import app.soldaria.upload.ServerTour
import app.soldaria.upload.tourIssueText
import coil.compose.AsyncImage
import java.io.File
import java.time.Instant
import java.time.ZoneId

/**
 * Saves the filter state (countries, modes and sort order) across
 * recreation of the screen.
 */
private val TourFilterSaver =
    mapSaver<TourFilter>(
        save = { mapOf("countries" to ArrayList(it.countries), "modes" to ArrayList(it.modes), "sort" to it.sort.name) },
        restore = {
            @Suppress("UNCHECKED_CAST")
            TourFilter(
                (it["countries"] as List<String>).toSet(),
                (it["modes"] as List<String>).toSet(),
                TourSort.entries.firstOrNull { s -> s.name == it["sort"] } ?: TourSort.NEWEST,
            )
        },
    )

/**
 * Lists local and server tours together, with a collapsing header, filter
 * and sort sheets, and a record button.
 */
@Composable
fun ToursScreen(
    viewModel: StartViewModel,
    zurAufzeichnung: () -> Unit,
    newRecording: () -> Unit,
    zurTour: (String) -> Unit,
    zurServerTour: (String) -> Unit,
) {
    // Local tours start as an empty list until the flow emits. serverTours is collected without an
    // initial value, so that flow must be a StateFlow.
    val localTours by viewModel.localTours.collectAsState(emptyList())
    val serverTours by viewModel.serverTours.collectAsState()
    // Null while nothing is recording. The running recording's tourId keys the refresh effect
    // below.
    val running by RecordingState.current.collectAsState()
    // The application object supplies the repository, for cover media, and the server base URL,
    // for cover image addresses.
    val app = LocalContext.current.applicationContext as SoldariaApp
    val lifeCycle = LocalLifecycleOwner.current.lifecycle
    // Refresh every time the screen is resumed.
    DisposableEffect(lifeCycle) {
        // Fires on every ON_RESUME, including the first one after the screen appears, so returning
        // from a tour or recording screen reloads both lists.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) viewModel.refresh()
        }
        lifeCycle.addObserver(observer)
        // Removing the observer on dispose, or when the lifecycle instance changes, stops an old
        // observer from calling refresh after the screen is gone.
        onDispose { lifeCycle.removeObserver(observer) }
    }
    // Refresh once no recording is running any more.
    val activeTour = running?.tourId
    // Keyed on the tour id, so this reruns when a recording starts, stops or switches tour. It
    // refreshes only in the null case, which also covers the first composition when nothing is
    // recording.
    LaunchedEffect(activeTour) {
        if (running == null) viewModel.refresh()
    }
    // Recomputed only when either source list changes, so scrolling and filter changes never
    // re-merge the lists.
    val entries = remember(localTours, serverTours) { mergeTours (localTours, serverTours) }
    var shareTour by remember { mutableStateOf<ServerTour?>(null) }
    // The filter survives configuration changes and process restore through TourFilterSaver. If
    // the saved sort name is unknown, the saver falls back to NEWEST.
    var filter by rememberSaveable(stateSaver = TourFilterSaver) { mutableStateOf(TourFilter()) }
    // Which bottom sheet is open, or null for none. Only one sheet can be open because this is a
    // single value.
    var open by remember { mutableStateOf<ToursSheet?>(null) }

    // Facets are built from all entries and not from the filtered list, so choosing one country
    // does not hide the other choices.
    val facets = remember (entries) { tourFacets(entries) }
    // The visible list, rebuilt only when the entries or the filter change. Picking a sort also
    // goes through here because the sort is part of the filter.
    val shown = remember(entries, filter) { applyTourFilter(entries, filter) }

    val listState = rememberLazyListState()
    // The pixel distance over which the header shrinks. For example, a 60dp difference on a
    // density-3 screen gives 180px.
    val toScroll =
        with (LocalDensity.current) {
            (HEADER_TALL - HEADER_COMPACT).toPx()
        }
    // The derived state is rebuilt when toScroll changes, for example after a density change,
    // because the old lambda would still divide by the old distance.
    val collapsed by remember (toScroll) {
        derivedStateOf {
            // Once the first item has scrolled off completely, its offset no longer says how far
            // the list moved, so the header counts as fully collapsed. Otherwise, with toScroll at
            // 180px, an offset of 90px gives 0.5 and 300px is clamped to 1.
            if (listState.firstVisibleItemIndex > 0) {
                1f
            } else {
                (listState.firstVisibleItemScrollOffset / toScroll).coerceIn(0f, 1f)
            }
        }
    }

    // The weighted Box takes all of the Column's height. The list, header and button are stacked
    // inside it.
    Column(modifier = Modifier.fillMaxSize()) {
        Box(
            modifier =
                Modifier
                    .weight(1f)
                    .statusBarsPadding(),
            contentAlignment = Alignment.TopStart,
        ) {
            // Order matters here. An empty list with an active filter must be caught first, or it
            // would show the "no tours at all" state. Resetting from that state clears countries
            // and modes but keeps the chosen sort.
            when {
                // An active filter that matches nothing gets its own empty
                // state, with a way to reset the filter.
                shown.isEmpty() && filter.activeCount > 0 ->
                    NoMatch(
                        onReset = { filter = filter.copy(countries = emptySet(), modes = emptySet()) },
                        modifier = Modifier.fillMaxSize().padding(top = HEADER_TALL),
                    )

                // Reached when nothing is shown and no filter is active. The HEADER_TALL top
                // padding keeps both empty states below the header drawn over them.
                shown.isEmpty() -> {
                    LeereListe (
                        modifier = Modifier.fillMaxSize().padding(top = HEADER_TALL),
                    )
                }

                else -> {
                    // The top padding lets the first card start below the fully expanded header,
                    // and its scroll offset is what drives the collapse. The 96dp bottom padding
                    // keeps the last card clear of the record button.
                    LazyColumn (
                        modifier = Modifier.fillMaxSize(),
                        state = listState,
                        contentPadding = PaddingValues(top = HEADER_TALL, bottom = 96.dp),
                        verticalArrangement = Arrangement.spacedBy(22.dp),
                    ) {
                        // Stable keys keep each card's remembered media flow attached to its own
                        // tour when filtering or sorting reorders the list.
                        items (shown, key = { it.key }) { entry ->
                            when (entry) {
                                is TourEntry.Local -> {
                                    // The cover is the tour's last medium, as on the tour page.
                                    val media by remember(entry.key) { app.repository.mediaFlow(entry.tour.id) }.collectAsState(emptyList())
                                    // The photo is the file of the tour's last medium, or null for
                                    // the placeholder. A tour that is still recording opens the
                                    // recording screen instead of the tour page.
                                    LocalCard(
                                        tour = entry.tour,
                                        photo = media.lastOrNull()?.let { app.repository.mediumFile(it) },
                                        onClick = {
                                            if (entry.tour.status == TourStatus.RECORDING) zurAufzeichnung() else zurTour(entry.tour.id)
                                        },
                                    )
                                }

                                is TourEntry.Server ->
                                    ServerCard(
                                        tour = entry.tour,
                                        imageUrl =
                                            "${app.serverUrl().trimEnd('/')}/v1/tours/${entry.tour.id}/share/image"
                                                .takeIf { entry.tour.status == "ready" },
                                        onClick = { zurServerTour(entry.tour.id) },
                                        // A long press opens the share sheet for this tour.
                                        beiLangemDruck = { shareTour = entry.tour },
                                    )
                            }
                        }
                    }
                }
            }

            // Drawn after the list inside the same Box, so it sits on top of the list. Count and
            // total differ while a filter hides tours. Sorting is offered only once there are at
            // least SORT_FROM tours.
            ScreenHeader(
                title = stringResource( R.string.record_tours_title),
                count = shown.size,
                collapsed = collapsed,
                modifier = Modifier.align(Alignment.TopCenter),
                total = entries.size,
                filterable = facets.filterable,
                sortable = entries.size >= SORT_FROM,
                activeFilters = filter.activeCount,
                onFilter = { open = ToursSheet.FILTER },
                onSort = { open = ToursSheet.SORT },
            )
            // One button serves two jobs: while recording, it returns to the running recording,
            // and otherwise it starts a new one. The label shows only while the header is less
            // than half collapsed.
            RecordFab (
                recording = running != null,
                expanded = collapsed < 0.5f,
                onClick = if (running != null) zurAufzeichnung else newRecording,
                modifier = Modifier.align(Alignment.BottomEnd).padding(20.dp),
            )
        }
    }

    // Sheets are composed outside the Column so they are not laid out inside the list's Box.
    when (open) {
        // Filter changes apply immediately through onChange. shownCount is passed in so the sheet
        // can show how many tours the current choice leaves.
        ToursSheet.FILTER ->
            TourFilterSheet(
                facets = facets,
                filter = filter,
                shownCount = shown.size,
                hasUnplaced = entries.any { unplaced(it) },
                onChange = { filter = it },
                onDismiss = { open = null },
            )

        // Picking a sort keeps the chosen countries and modes and replaces only the sort.
        ToursSheet.SORT ->
            TourSortSheet(
                sort = filter.sort,
                onPick = { filter = filter.copy(sort = it) },
                onDismiss = { open = null },
            )

        null -> {}
    }

    // Set by a long press on a server card. Visibility changes are sent to the view model under
    // the server tour id, and dismissing clears the state, which removes the sheet.
    shareTour?.let { tour ->
        ShareSheet(
            serverId = tour.id,
            title = tour.title,
            visibility = Visibility.fromKey(tour.visibility),
            onDismiss = { shareTour = null },
            onVisibility = { viewModel.setVisibility( tour.id, it) },
        )
    }
}

/** The tours exist — they are just not in this view. */
@Composable
private fun NoMatch(
    onReset: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The content is centered in whatever space the caller's modifier gives, which here is the
    // area below the header.
    Column(
        modifier = modifier.fillMaxWidth().padding(horizontal = 36.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(
            stringResource( R.string.record_tours_no_match),
            color = Ink,
            style = MaterialTheme.typography.headlineSmall,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            stringResource( R.string.record_tours_no_match_hint),
            color = Muted,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(12.dp))
        // The caller decides what resetting clears. This screen clears countries and modes only.
        TextButton(onClick = onReset) { Text( stringResource( R.string.record_tours_filter_reset)) }
    }
}

/**
 * Shared by the shadows, the clip and the background so all of them follow the same rounded
 * outline.
 */
private val FabShape = RoundedCornerShape(18.dp)

/**
 * A pill-shaped record button: a dot, then a label that slides in and out horizontally.
 * `recording` picks the label text.
 */
@Composable
fun RecordFab(
    recording: Boolean = false,
    expanded: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The same text is used for the visible label, the click label and the content description.
    val label =
        stringResource( if (recording) R.string.record_tours_recording_running else R.string.record_tours_record)
    // The three shadows come before clip so the clip does not cut them off. The content
    // description stays set while the label is folded away, so the button is still announced with
    // its text.
    Row(
        modifier =
            modifier
                .height(54.dp)
                .dropShadow(
                    FabShape,
                    Shadow(radius = 24.dp, color = ShadowColor, offset = DpOffset(0.dp, 10.dp), alpha = 0.6f),
                ).dropShadow(FabShape, Shadow(radius = 6.dp, color = ShadowColor, offset = DpOffset(0.dp, 2.dp), alpha = 0.45f))
                .dropShadow(FabShape, Shadow(radius = 1.dp, color = ShadowColor, spread = 1.dp, alpha = 0.55f))
                .clip(FabShape)
                .background(PrimaryGradient, FabShape)
                .clickable(onClickLabel = label, role = Role.Button, onClick = onClick)
                .semantics { contentDescription = label }
                .padding(horizontal = 17.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The dot stays visible in both states, so the collapsed button is still recognisable.
        RecordDot(Modifier, recording, OnCta)
        // The label folds away while the list is scrolled.
        AnimatedVisibility(
            visible = expanded,
            enter = expandHorizontally(Motion.spatial( IntSize.VisibilityThreshold)) + fadeIn(Motion.effect()),
            exit = shrinkHorizontally(Motion.spatial( IntSize.VisibilityThreshold)) + fadeOut(Motion.effect()),
        ) {
            // softWrap false and one line keep the text from wrapping while its width animates.
            Text(
                label,
                color = OnCta,
                style = MaterialTheme.typography.labelLarge.copy(fontSize = 14.sp),
                modifier = Modifier.padding(start = 9.dp),
                softWrap = false,
                maxLines = 1,
            )
        }
    }
}

/** Shown when there are no tours at all. */
@Composable
private fun LeereListe(modifier: Modifier = Modifier) {
    // Shown only when there are no tours at all and no filter is active.
    Column(
        modifier = modifier.fillMaxWidth().padding(horizontal = 36.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Icon(
            Icons.Outlined.Landscape,
            contentDescription = null,
            modifier = Modifier.size(44.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
        )
        Spacer(Modifier.height(20.dp))
        Text(
            stringResource( R.string.record_tours_empty_title),
            color = Ink,
            style = MaterialTheme.typography.headlineMedium,
        )
        Spacer(Modifier.height(10.dp))
        Text(
            stringResource( R.string.record_tours_empty_hint),
            color = Muted,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
private fun LocalCard(
    tour: TourEntity,
    photo: File?,
    onClick: () -> Unit,
) {
    // Every local status gets a badge. Any status other than recording, uploading or failed falls
    // into the waiting case.
    val message =
        when (tour.status) {
            TourStatus.RECORDING ->
                Notice(Icons.Filled.FiberManualRecord, Danger, stringResource( R.string.record_tours_state_recording))
            TourStatus.UPLOADING ->
                Notice(Icons.Filled.CloudUpload, Sun, stringResource( R.string.record_tours_state_uploading))
            TourStatus.FAILED ->
                Notice(
                    Icons.Filled.ErrorOutline,
                    Danger,
                    // The concrete reason when one is known, otherwise the
                    // generic failure text.
                    tourIssueText( tour.error)?.resolve() ?: stringResource( R.string.record_tours_state_failed),
                )
            else ->
                Notice(Icons.Filled.CloudUpload, Ink, stringResource( R.string.record_tours_state_waiting))
        }
    // Dates are formatted with the tour's own zone. listOfNotNull drops the date if it cannot be
    // formatted, while the distance is always shown. For example, distanceM 12345 is passed as
    // 12.345 km.
    val f = LocalFormats.current
    Bildkarte(
        title = tour.title ?: stringResource( R.string.record_tours_untitled),
        meta =
            listOfNotNull(
                km(f, tour.distanceM / 1000.0),
                date(f, tour.startMs, tour.zone),
            ),
        message = message,
        image = photo,
        onClick = onClick,
    )
}

@Composable
private fun ServerCard(
    tour: ServerTour,
    imageUrl: String?,
    onClick: () -> Unit,
    beiLangemDruck: () -> Unit,
) {
    // Ready tours carry no badge; failed and still processing ones do.
    val message =
        when (tour.status) {
            "ready" -> null
            "failed" -> Notice(Icons.Filled.ErrorOutline, Danger, stringResource( R.string.record_tours_server_failed))
            else -> Notice(Icons.Filled.HourglassEmpty, Sun, stringResource( R.string.record_tours_server_processing))
        }
    // A server tour without km, or with a createdAt that does not parse, simply leaves out that
    // part of the meta line.
    val f = LocalFormats.current
    Bildkarte(
        title = tour.title ?: stringResource( R.string.record_tours_untitled),
        meta =
            listOfNotNull(
                tour.km?.let { km (f, it) },
                isoDate (f, tour.createdAt),
            ),
        message = message,
        image = imageUrl,
        onClick = onClick,
        beiLangemDruck = beiLangemDruck,
    )
}

/** A tour card: cover image, title, meta line and an optional status badge. */
@Composable
private fun Bildkarte(
    title: String,
    meta: List<String>,
    message: Notice?,
    image: Any?,
    onClick: () -> Unit,
    beiLangemDruck: (() -> Unit)? = null,
) {
    // clip comes before background and the click handler, so both the fill and the touch ripple
    // follow the rounded shape. aspectRatio 1.6 makes a 320dp wide card 200dp tall. A null
    // long-press handler, as for local cards, disables long press.
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .clip(MaterialTheme.shapes.large)
                .background(MaterialTheme.colorScheme.surfaceContainer)
                .combinedClickable(onLongClick = beiLangemDruck, onClick = onClick)
                .aspectRatio(1.6f),
    ) {
        // Local tours without media and server tours that are not ready show the placeholder.
        if (image != null) {
            // The model is a File for local tours or a URL string for server tours, and Coil loads
            // either. Crop fills the card and trims the overflow.
            AsyncImage(
                model = image,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // Without a cover, a faint landscape icon stands in so the card keeps its shape.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Icon(
                    Icons.Outlined.Landscape,
                    contentDescription = null,
                    modifier = Modifier.size(38.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f),
                )
            }
        }
        // Darkens the lower part of the picture so the text stays legible.
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(0f to Color.Transparent, 0.42f to Color(0x1A000000), 1f to Color(0xE00A0D12)),
            ),
        )
        // The badge sits in the top end corner, and a null message shows no badge.
        if (message != null) {
            Zustandsplakette (message, Modifier.align(Alignment.TopEnd).padding(14.dp))
        }
        Column(
            modifier =
                Modifier
                    .align(Alignment.BottomStart)
                    .padding(start = 18.dp, top = 18.dp, end = 22.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            // Long titles stop after two lines with an ellipsis, so the meta line stays inside the
            // card.
            Text(
                title,
                color = Ink,
                style = MaterialTheme.typography.headlineSmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            if (meta.isNotEmpty()) {
                // The parts are joined with a middle dot, for example a distance and a date. The
                // line is left out when both parts are missing.
                Text(
                    meta.joinToString(" \u00b7 "),
                    color = Ink.copy(alpha = 0.78f),
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}

@Composable
private fun Zustandsplakette(
    message: Notice,
    modifier: Modifier = Modifier,
) {
    // A translucent dark pill with a faint white border, so the badge stays readable on any cover
    // image.
    Row(
        modifier =
            modifier
                .background(Night.copy(alpha = 0.7f), CircleShape)
                .border(1.dp, Color(0x33FFFFFF), CircleShape)
                .padding(start = 9.dp, end = 12.dp, top = 5.dp, bottom = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            message.icon,
            contentDescription = null,
            modifier = Modifier.size(13.dp),
            tint = message.color,
        )
        // Kept to one line with an ellipsis, so a long failure reason cannot make the badge
        // taller.
        Text(
            message.text,
            color = message.color,
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
    }
}

// ─── Formats ─────────────────────────────────────────────────────────────────

private fun km(f: AppFormats, value: Double): String = f.distanceKm(value)

/**
 * Formats in the tour's stored zone, so the date matches where the tour was recorded. An invalid
 * zone id or a formatting error yields null instead of throwing.
 */
private fun date(f: AppFormats, ms: Long, zone: String): String? =
    runCatching { f.mediumDate.withZone(ZoneId.of(zone)).format(Instant.ofEpochMilli(ms)) }.getOrNull()

/**
 * Instant.parse accepts only an ISO-8601 instant with an offset, such as a value ending in Z. The
 * result is formatted in the device's zone, and anything unparseable yields null.
 */
private fun isoDate(f: AppFormats, iso: String): String? =
    runCatching { f.mediumDate.withZone(ZoneId.systemDefault()).format(Instant.parse(iso)) }.getOrNull()
