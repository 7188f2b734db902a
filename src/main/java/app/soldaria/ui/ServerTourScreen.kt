/*
 * Shows one server-stored tour as a single scrolling grid, with a full-screen media viewer above
 * it. ServerTourScreen collects the view model's tour, detail, loading and error flows and keeps
 * title and description drafts locally. It sends those drafts back through flushEdits only when
 * the screen leaves composition. Tapping a thumbnail stores the medium id in grossesFoto, which
 * opens Fotoschau. Fotoschau keeps its own caption drafts per medium and passes them to
 * setPhotoTitle whenever the pager settles, Back is pressed or the close button is tapped. The
 * menu, share and delete dialogs are driven by plain boolean flags in this composable.
 */
package app.soldaria.ui

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.soldaria.SoldariaApp
import app.soldaria.R
import app.soldaria.gallery.canReadGallery
import app.soldaria.upload.ServerMedium
import coil.compose.AsyncImage

/**
 * Detail page of a tour stored on the server: header, description, photo grid, and the menu,
 * share and delete dialogs.
 */
@Composable
fun ServerTourScreen(viewModel: ServerTourViewModel, back: () -> Unit, abspielen: (String) -> Unit) {
    // Both the delegated detail value and its State object are kept: the value drives this layout,
    // while the State itself is handed to ServerTourItemContent.
    val tour by viewModel.tour.collectAsState()
    val detailState = viewModel.detail.collectAsState()
    val detail by detailState
    val laden by viewModel.loading.collectAsState()
    val fehler = viewModel.error.collectAsState()
    // The application context is cast to SoldariaApp to reach apiClient, settings and serverUrl.
    val app = LocalContext.current.applicationContext as SoldariaApp

    // Title and description are edited locally and filled from the server only once, while they
    // are still null. rememberSaveable keeps them across recreation.
    var title by rememberSaveable { mutableStateOf<String?>(null) }
    // Kept as a MutableState rather than a delegate because the state object itself is passed to
    // ServerTourItemContent.
    val beschreibung = rememberSaveable { mutableStateOf<String?>(null) }
    // These dialog and sheet flags use plain remember, so unlike the saveable drafts above they
    // reset to closed after recreation.
    var loeschen by remember { mutableStateOf(false) }
    var teilen by remember { mutableStateOf(false) }
    var menue by remember { mutableStateOf(false) }
    // Holds the id of the medium shown full-screen; null means the viewer is closed.
    val grossesFoto = remember { mutableStateOf<String?>(null) }
    /** Session for the media requests - null if it could not be fetched. */
    var fotoSession by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        // Fetched once when the screen enters composition; any exception becomes null, and the
        // viewer then streams videos without a session cookie.
        fotoSession = runCatching { app.apiClient.sessionForPlayer() }.getOrNull()
    }
    val vorschlag = viewModel.photoSuggestion.collectAsState()
    val sucht = viewModel.backfillRunning.collectAsState()
    val suchErgebnis = remember { mutableStateOf<UiText?>(null) }
    val tourStatus = tour?.status
    // Looks for matching gallery photos whenever the tour's status changes, unless the account
    // adds photos automatically.
    LaunchedEffect(tourStatus) {
        // Reads the tour at the moment the effect starts. The early returns skip the search for a
        // missing or non-playable tour, for missing gallery access, or for an account with
        // autoPhotos on.
        val aktuell = tour
        if (aktuell == null || !aktuell.playable) return@LaunchedEffect
        if (!canReadGallery(app)) return@LaunchedEffect
        if (app.settings.currentAccount().autoPhotos) return@LaunchedEffect
        viewModel.findPhotos(app)
    }

    // The title draft is seeded only while it is null, and a null server title becomes an empty
    // string. After that, later tour updates no longer overwrite what the user typed.
    LaunchedEffect(tour) { if (title == null) tour?.let { title = it.title.orEmpty() } }
    // The description gets the same one-time seeding, taken from the detail once it arrives.
    LaunchedEffect(detail) { if (beschreibung.value == null) detail?.let { beschreibung.value = it.description.orEmpty() } }

    // Hands the edited title and description to the view model when the page is left.
    DisposableEffect(Unit) {
        // The lambda reads title and beschreibung at dispose time, so it sends the latest drafts,
        // including null if nothing was ever loaded.
        onDispose { viewModel.flushEdits(title, beschreibung.value) }
    }

    // The bottom padding is the navigation bar height plus 36 dp, so the last grid row clears the
    // system bar.
    val systemUnten = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    val medien = detail?.media.orEmpty()
    val aktuelleTour = tour
    val f = LocalFormats.current
    val raster = rememberLazyGridState()
    val headerVerdeckt = rememberHeaderGone(raster)
    // Falls back to the untitled string when the draft is null or blank; for example, a title of
    // only spaces shows the placeholder.
    val anzeigeTitel = title?.takeIf { it.isNotBlank() } ?: stringResource(R.string.record_servertour_untitled)
    // One grid for everything, so header, description and gallery scroll together.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Uses three fixed columns with 2 dp gaps, and the full-width rows below take span
        // maxLineSpan, which is 3 here.
        LazyVerticalGrid(
            GridCells.Fixed(3), Modifier.fillMaxSize(), raster,
            contentPadding = PaddingValues(bottom = systemUnten + 36.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                ServerTourHeader(
                    tour = aktuelleTour, title = title, onTitle = { title = it },
                    app = app, detail = detail, formats = f, onPlay = abspielen,
                )
            }

            item(span = { GridItemSpan(maxLineSpan) }) {
                ServerTourItemContent(
                    f, aktuelleTour, medien, beschreibung, detailState, fehler, vorschlag,
                    viewModel, app, suchErgebnis, sucht, grossesFoto,
                )
            }

            // Thumbnails are keyed by medium id and use the thumb path when present, otherwise the
            // full path. The label falls back to timeLabel when the caption is blank.
            items(medien, key = { it.id }) { szelle ->
                Thumbnail(
                    url = app.serverUrl() + (szelle.thumb ?: szelle.path),
                    label = szelle.caption.takeIf { it.isNotBlank() } ?: szelle.timeLabel,
                    video = szelle.isVideo, height = 180, onClick = { grossesFoto.value = szelle.id },
                )
            }

            // This row always exists but shows the loading status only while loading with no media
            // yet.
            item(span = { GridItemSpan(maxLineSpan) }) {
                if (laden && medien.isEmpty()) Status(R.string.record_player_loading)
            }
        }

        // Drawn after the grid inside the Box so it sits on top; its gone flag comes from
        // rememberHeaderGone on the same grid state.
        TourTopBar(
            gone = headerVerdeckt, title = anzeigeTitel,
            menuLabel = stringResource(R.string.record_tour_menu),
            onBack = back, onMenu = { menue = true },
            modifier = Modifier.align(Alignment.TopCenter),
        )
    }

    if (menue) {
        // The second argument tells the sheet whether a tour is loaded.
        TourMenuSheet(
            anzeigeTitel, aktuelleTour != null,
            stringResource(R.string.record_servertour_delete),
            onShare = { teilen = true }, onDelete = { loeschen = true }, onDismiss = { menue = false },
        )
    }

    // The viewer gets the full media list and starts at the tapped id; closing it resets
    // grossesFoto to null.
    grossesFoto.value?.let { geoeffnet ->
        Fotoschau(
            medien, geoeffnet, app.serverUrl(), fotoSession,
            setTitle = { mediaId, titel -> viewModel.setPhotoTitle(mediaId, titel) },
            schliessen = { grossesFoto.value = null },
            loeschen = { mediaId -> viewModel.deleteMedium(mediaId) },
        )
    }

    // Sharing needs a loaded tour, and the local title draft wins over the server title even when
    // the draft is empty.
    if (teilen && aktuelleTour != null) {
        ShareSheet(
            aktuelleTour.id, title ?: aktuelleTour.title, Visibility.fromKey(aktuelleTour.visibility),
            onDismiss = { teilen = false },
            onVisibility = { viewModel.setVisibility(it) },
        )
    }

    if (loeschen) {
        // Confirming closes the dialog and clears the title draft, which means flushEdits later
        // receives null for the title. It then hands back to viewModel.delete as its callback.
        AlertDialog(
            onDismissRequest = { loeschen = false },
            title = { Text(stringResource(R.string.record_servertour_delete_title)) },
            text = { Text(stringResource(R.string.record_servertour_delete_text)) },
            confirmButton = {
                TextButton({ loeschen = false; title = null; viewModel.delete(back) }) {
                    Text(stringResource(R.string.record_servertour_delete))
                }
            },
            dismissButton = { TextButton({ loeschen = false }) { Text(stringResource(R.string.shared_close)) } },
        )
    }
}

/**
 * Full-screen view of the tour's media with an editable caption: swiping pages through them,
 * tapping the background gives up focus and closes the keyboard, the counter at the top shows the
 * position.
 */
@Composable
private fun Fotoschau(
    medien: List<ServerMedium>, startId: String, serverUrl: String, session: String?,
    setTitle: (String, String) -> Unit, schliessen: () -> Unit, loeschen: (String) -> Unit,
) {
    // This focus manager drops focus and hides the keyboard on background taps and on page
    // changes.
    val tastatur = LocalFocusManager.current
    // An empty list, for example after the last medium was deleted, closes the viewer from an
    // effect rather than during composition, and nothing else is drawn.
    if (medien.isEmpty()) { LaunchedEffect(Unit) { schliessen() }; return }
    val start = medien.indexOfFirst { it.id == startId }
    // The page count is passed as a lambda reading medien.size, so the pager follows the list as
    // media are removed.
    val zustand = rememberMediaPager(start, { medien.size })
    // currentPage is clamped to lastIndex: with five media and the pager on page 4, deleting one
    // leaves lastIndex 3, so medium 3 is used.
    val aktuelles = medien[zustand.currentPage.coerceAtMost(medien.lastIndex)]
    // Holds unsaved captions keyed by medium id; because it is a snapshot map, each edit
    // recomposes the caption field.
    val entwurf = remember { mutableStateMapOf<String, String>() }
    var loeschenOffen by remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }

    // Hands all edited captions to setTitle and forgets them.
    fun flush() {
        // Iterates over a copy, so callbacks that touch the map cannot disturb the loop. The map
        // is emptied afterwards, so each draft is sent once.
        for ((id, text) in entwurf.toMap()) setTitle(id, text)
        entwurf.clear()
    }

    LaunchedEffect(zustand) {
        // snapshotFlow emits the settled page at start and then each new one. Every page change
        // therefore clears focus and saves drafts typed on the previous page.
        snapshotFlow { zustand.settledPage }.collect { tastatur.clearFocus(); flush() }
    }
    // Schliessen verwirft Eingetragenes keinesfalls. Jeder Fluchtweg speichert erst.
    val schliessenMitSpeichern = { flush(); schliessen() }
    BackHandler { schliessenMitSpeichern() }

    Box(
        Modifier.fillMaxSize().background(Color.Black)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                tastatur.clearFocus()
            },
    ) {
        HorizontalPager(
            state = zustand, modifier = Modifier.fillMaxSize(),
            key = { medien.getOrNull(it)?.id ?: it },
        ) { index ->
            val medium = medien.getOrNull(index) ?: return@HorizontalPager
            // The image URL uses path, while the video stream below uses sourcePath.
            val url = serverUrl + medium.path
            if (medium.isVideo && index == zustand.settledPage) {
                // Nur die zur Ruhe gekommene Seite spielt das Video, die anderen zeigen das Bild.
                val kopf = session?.let { mapOf("Cookie" to "soldaria_session=$it") } ?: emptyMap()
                // Requests carry the session as a cookie header when it was fetched, and no
                // headers otherwise; the image URL is passed along as well.
                VideoSurface(
                    Uri.parse(serverUrl + medium.sourcePath),
                    Modifier.fillMaxSize(), kopf, url,
                )
            } else AsyncImage(
                model = url, contentDescription = medium.caption.takeIf { it.isNotBlank() } ?: medium.timeLabel,
                contentScale = ContentScale.Fit, modifier = Modifier.fillMaxSize(),
            )
        }

        Column(
            Modifier.align(Alignment.BottomStart).imePadding().navigationBarsPadding()
                .padding(horizontal = 22.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            // The time label heading is shown only when present.
            aktuelles.timeLabel?.let { SectionTitle(it); Spacer(Modifier.height(8.dp)) }
            // Shows the draft for the current medium if one exists, else its saved caption. Each
            // keystroke goes into entwurf, not to the server.
            EditRow(
                entwurf[aktuelles.id] ?: aktuelles.caption, { entwurf[aktuelles.id] = it },
                stringResource(R.string.record_servertour_photo_hint),
                MaterialTheme.typography.titleLarge, focus,
            )
        }

        // Closing saves drafts first, like Back.
        RoundButton(
            Icons.Filled.Close, stringResource(R.string.shared_close), { schliessenMitSpeichern() },
            Modifier.align(Alignment.TopStart).statusBarsPadding().padding(12.dp),
        )
        PageCounter(zustand, Modifier.align(Alignment.TopCenter))
        // The label switches between video and photo wording by the current medium's type.
        RoundButton(
            Icons.Filled.DeleteOutline,
            stringResource(
                if (aktuelles.isVideo) R.string.record_servertour_video_delete
                else R.string.record_servertour_photo_delete,
            ),
            { loeschenOffen = true },
            Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(12.dp),
        )
    }

    // Confirming removes the medium's draft before deletion, so the next flush does not send a
    // caption for a medium that no longer exists.
    if (loeschenOffen) {
        AlertDialog(
            onDismissRequest = { loeschenOffen = false },
            title = {
                Text(stringResource(
                    if (aktuelles.isVideo) R.string.record_servertour_video_delete_title
                    else R.string.record_servertour_photo_delete_title,
                ))
            },
            text = { Text(stringResource(R.string.record_servertour_photo_delete_text)) },
            confirmButton = {
                TextButton(onClick = {
                    loeschenOffen = false
                    entwurf.remove(aktuelles.id)
                    loeschen(aktuelles.id)
                }) { Text(stringResource(R.string.shared_delete)) }
            },
            dismissButton = { TextButton({ loeschenOffen = false }) { Text(stringResource(R.string.shared_close)) } },
        )
    }
}
