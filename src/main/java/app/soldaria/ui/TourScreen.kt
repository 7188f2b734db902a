package app.soldaria.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.soldaria.R
import app.soldaria.data.TourStatus
import app.soldaria.upload.tourIssueText

/** Details einer Tour: Kopf und Details, darunter ein Grid
 *  (3 Spalten) mit den Medien der Tour. */
@Composable
fun TourScreen(
    viewModel: TourViewModel,
    back: () -> Unit,
    abspielen: (String) -> Unit,
    toPhoto: (String) -> Unit,
) {
    val tour by viewModel.tour.collectAsState(initial = null)
    val media by viewModel.media.collectAsState(initial = emptyList())
    val visibility by viewModel.visibility.collectAsState()
    val route by viewModel.route.collectAsState()
    // Lokal bearbeitete Texte; null heißt: Wert der Tour übernehmen.
    var titel by rememberSaveable { mutableStateOf<String?>(null) }
    var beschreibung by rememberSaveable { mutableStateOf<String?>(null) }
    // Offener Löschen-Dialog: erst Nachfragen, dann löschen.
    var dialog by remember { mutableStateOf(false) }
    var shareLink by remember { mutableStateOf(false) }
    var menu by remember { mutableStateOf(false) }
    // Freigabestatus nur für hochgeladene Touren laden.
    LaunchedEffect(tour?.serverId) {
        // Visibility exists only for uploaded tours, which have a serverId.
        if (tour?.serverId != null) viewModel.loadVisibility()
    }
    // Leere Felder mit den Werten der Tour füllen.
    LaunchedEffect(tour?.id, tour?.title) {
        // A blank title is refilled whenever id or title change. The description is filled only
        // while still null, so a deliberately emptied description stays empty.
        if (titel.isNullOrBlank()) titel = tour?.title
        beschreibung = beschreibung ?: tour?.description
    }
    // Beim Verlassen die bearbeiteten Texte übergeben.
    DisposableEffect(tour?.id) {
        // Reads titel and beschreibung when disposed, not when the effect started. It runs when
        // the screen leaves or when tour id changes.
        onDispose { viewModel.saveEdits(titel, beschreibung) }
    }
    // Effects above are registered before this return, so edits are still saved on dispose while
    // the tour is loading; nothing is drawn until it arrives.
    val t = tour ?: return
    // Platz für die Navigationsleiste unten.
    val navUnten = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    val fmt = LocalFormats.current
    val g = rememberLazyGridState()
    // The top bar is shown only once the header has scrolled out of view.
    val schwebend = rememberHeaderGone(g)
    // Fallback order: non-blank local edit, then the tour title, then the "untitled" text.
    val titelAnzeige = titel?.takeIf { it.isNotBlank() }
        ?: t.title
        ?: stringResource(R.string.record_tours_untitled)
    Box(Modifier.fillMaxSize(), Alignment.TopStart) {
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            modifier = Modifier.fillMaxSize(),
            state = g,
            contentPadding = PaddingValues(bottom = navUnten + 36.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // maxLineSpan stretches the header across all three columns.
            item(span = { GridItemSpan(maxLineSpan) }) {
                TourHeader(
                    t, fmt, media, viewModel, abspielen, titel,
                    onTitleChange = { titel = it })
            }
            item(span = { GridItemSpan(maxLineSpan) }) {
                TourDetails(
                    fmt, t, viewModel, titel, beschreibung,
                    onDescriptionChange = { beschreibung = it }, toPhoto, media, route,
                )
            }
            // Keyed by id so cells keep their state when media are added or reordered. Lazy grids
            // reject duplicate keys, so ids must be unique.
            items(media, key = { it.id }) { medium ->
                MediumCell(medium, toPhoto, viewModel)
            }
        }
        TourTopBar(
            visible = schwebend,
            title = titelAnzeige,
            backDescription = stringResource(
                if (t.serverId != null) R.string.record_tour_menu else R.string.record_tour_delete
            ),
            back = back,
            menu = { menu = true },
            modifier = Modifier.align(Alignment.TopCenter),
        )
    }
    if (menu) {
        TourMenuSheet(
            title = titelAnzeige,
            geteilt = t.serverId != null,
            removeLabel = stringResource(R.string.record_tour_delete),
            teilen = { shareLink = true },
            entfernen = { dialog = true },
            close = { menu = false },
        )
    }
    // Without a serverId no sheet is shown, even if shareLink is true.
    if (shareLink) t.serverId?.let { id ->
        ShareSheet(
            serverId = id,
            title = titel ?: t.title,
            initialVisibility = visibility ?: Visibility.PRIVATE,
            close = { shareLink = false },
            setVisibility = viewModel::setVisibility,
        )
    }
    if (dialog) {
        AlertDialog(
            onDismissRequest = { dialog = false },
            confirmButton = {
                TextButton(onClick = {
                    dialog = false
                    titel = null
                    viewModel.delete(back)
                }) {
                    Text(
                        stringResource(R.string.record_menu_delete),
                        color = MaterialTheme.colorScheme.error
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = { dialog = false }) { Text(stringResource(R.string.pass_abbrechen)) }
            },
            title = { Text(stringResource(R.string.record_tour_delete)) },
            text = { Text(stringResource(R.string.record_tour_delete_confirm)) },
        )
    }
}

/** Hinweiszeile zum Upload-Status einer Tour. */
@Composable
private fun Zustandszeile(status: TourStatus, error: String?, erneutVersuchen: () -> Unit) {
    when (status) {
        // Recording and uploaded tours get no status row. Every other status falls through to the
        // pending text.
        TourStatus.RECORDING, TourStatus.UPLOADED -> {}
        TourStatus.UPLOADING -> Hinweiszeile {
            Text(stringResource(R.string.record_tour_uploading), Modifier.weight(1f),
                style = MaterialTheme.typography.labelMedium)
        }
        TourStatus.FAILED -> Hinweiszeile {
            Icon(Icons.Default.ErrorOutline, null, Modifier.size(15.dp), tint = MaterialTheme.colorScheme.error)
            // Falls back to the generic failure text when no specific message exists for the
            // error.
            Text(tourIssueText(error)?.resolve() ?: stringResource(R.string.record_tour_upload_failed),
                Modifier.weight(1f, fill = false), MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.labelMedium)
            TextButton(onClick = erneutVersuchen, contentPadding = PaddingValues(horizontal = 8.dp)) { Text(stringResource(R.string.record_retry)) }
        }
        else -> Hinweiszeile {
            Text(stringResource(R.string.record_tour_pending), Modifier.weight(1f),
                style = MaterialTheme.typography.labelMedium)
        }
    }
}

@Composable
private fun Hinweiszeile(inhalt: @Composable RowScope.() -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(top = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) { inhalt() }
}
