/*
 * Shows the detail screen of one tour and edits its title and description locally. The view
 * model's tour, media, visibility and route flows are collected at the top. The screen draws a
 * three-column lazy grid: a header item and a detail item span the full width, then there is one
 * cell per medium, and a top bar lies over the grid. Three boolean flags open the menu sheet, the
 * share sheet and the delete confirmation. The share entry appears only for tours with a server
 * id. Zustandszeile turns an upload status into a hint row, and Hinweiszeile lays that row out.
 */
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
    // The tour starts as null, so the body stops at the early return below until the first value
    // arrives.
    val tour by viewModel.tour.collectAsState(initial = null)
    // Media and route stay as State objects rather than delegates, so the header and detail items
    // they are passed to read the current value themselves.
    val media = viewModel.media.collectAsState(initial = emptyList())
    val visibility by viewModel.visibility.collectAsState()
    val route = viewModel.route.collectAsState()
    // Lokal bearbeitete Texte; null heißt: Wert der Tour übernehmen.
    val titel = rememberSaveable { mutableStateOf<String?>(null) }
    val beschreibung = rememberSaveable { mutableStateOf<String?>(null) }
    // Offener Löschen-Dialog: erst Nachfragen, dann löschen.
    var dialog by remember { mutableStateOf(false) }
    var shareLink by remember { mutableStateOf(false) }
    var menu by remember { mutableStateOf(false) }
    // Freigabestatus nur für hochgeladene Touren laden.
    LaunchedEffect(tour?.serverId) {
        // Keyed on the server id, so this runs again when a local tour gets a server id.
        if (tour?.serverId != null) viewModel.loadVisibility()
    }
    // Leere Felder mit den Werten der Tour füllen.
    LaunchedEffect(tour?.id, tour?.title) {
        // A non-blank local title is kept when the tour's title changes. The description is filled
        // only while it is null, so a deliberately emptied description stays empty. Example: a
        // blank title with tour title "A" becomes "A".
        if (titel.value.isNullOrBlank()) titel.value = tour?.title
        beschreibung.value = beschreibung.value ?: tour?.description
    }
    // Beim Verlassen die bearbeiteten Texte übergeben.
    TourTextsDisposable(viewModel, titel, beschreibung)
    // This comes after the effects and TourTextsDisposable, so they are set up while the tour is
    // still loading.
    val t = tour ?: return
    // Platz für die Navigationsleiste unten.
    val navUnten = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    val fmt = LocalFormats.current
    val g = rememberLazyGridState()
    val schwebend = rememberHeaderGone(g)
    // Example: if the local title is blank and the tour has no title, the top bar shows the
    // untitled string.
    val titelAnzeige = titel.value?.takeIf { it.isNotBlank() }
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
            // maxLineSpan makes this item take all three columns of its row.
            item(span = { GridItemSpan(maxLineSpan) }) {
                TourHeaderItem(fmt, t, viewModel, media, titel, abspielen)
            }
            item(span = { GridItemSpan(maxLineSpan) }) {
                TourDetailItem(fmt, t, viewModel, titel, beschreibung, toPhoto, media, route)
            }
            // Each cell is keyed by medium id, so cells keep their state when the list changes
            // order.
            items(media.value, key = { it.id }) { medium ->
                MediumCell(medium, toPhoto, viewModel)
            }
        }
        // The top bar is placed after the grid in the Box, so it is drawn over the grid. Uploaded
        // tours get the menu label and local tours get the delete label.
        TourTopBar(
            gone = schwebend,
            title = titelAnzeige,
            menuLabel = stringResource(
                if (t.serverId != null) R.string.record_tour_menu else R.string.record_tour_delete
            ),
            onBack = back,
            onMenu = { menu = true },
            modifier = Modifier.align(Alignment.TopCenter),
        )
    }
    if (menu) {
        TourMenuSheet(
            title = titelAnzeige,
            canShare = t.serverId != null,
            deleteLabel = stringResource(R.string.record_tour_delete),
            onShare = { shareLink = true },
            onDelete = { dialog = true },
            onDismiss = { menu = false },
        )
    }
    // If the server id is missing, nothing is shown even though shareLink is true.
    if (shareLink) t.serverId?.let { id ->
        ShareSheet(
            serverId = id,
            title = titel.value ?: t.title,
            visibility = visibility ?: Visibility.PRIVATE,
            onDismiss = { shareLink = false },
            onVisibility = viewModel::setVisibility,
        )
    }
    if (dialog) {
        AlertDialog(
            onDismissRequest = { dialog = false },
            confirmButton = {
                TextButton(onClick = {
                    dialog = false
                    titel.value = null
                    viewModel.delete(back)
                }) {
                    Text(
                        stringResource(R.string.shared_delete),
                        color = MaterialTheme.colorScheme.error
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = { dialog = false }) { Text(stringResource(R.string.shared_cancel)) }
            },
            title = { Text(stringResource(R.string.record_tour_delete)) },
            text = { Text(stringResource(R.string.record_tour_delete_text)) },
        )
    }
}

/** Hinweiszeile zum Upload-Status einer Tour. */
@Composable
internal fun Zustandszeile(status: TourStatus, error: String?, erneutVersuchen: () -> Unit) {
    // RECORDING and UPLOADED show no row. Every status not named here falls through to the waiting
    // text.
    when (status) {
        TourStatus.RECORDING, TourStatus.UPLOADED -> {}
        TourStatus.UPLOADING -> Hinweiszeile {
            Text(stringResource(R.string.record_tour_upload_running), Modifier.weight(1f),
                style = MaterialTheme.typography.labelMedium)
        }
        TourStatus.FAILED -> Hinweiszeile {
            Icon(Icons.Default.ErrorOutline, null, Modifier.size(15.dp), tint = MaterialTheme.colorScheme.error)
            // A known error is shown through tourIssueText. Otherwise the generic failure text is
            // used. fill = false lets the text shrink so the retry button stays beside it.
            Text(tourIssueText(error)?.resolve() ?: stringResource(R.string.record_tour_upload_failed),
                Modifier.weight(1f, fill = false), MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.labelMedium)
            // The small horizontal padding keeps the retry button compact inside the row.
            TextButton(onClick = erneutVersuchen, contentPadding = PaddingValues(horizontal = 8.dp)) { Text(stringResource(R.string.record_tour_upload_retry)) }
        }
        else -> Hinweiszeile {
            Text(stringResource(R.string.record_tour_upload_waiting), Modifier.weight(1f),
                style = MaterialTheme.typography.labelMedium)
        }
    }
}

/**
 * This is the shared layout for every hint row: a 10dp gap above, 8dp between children and
 * vertically centred content. Because the content runs in RowScope, callers can use weight.
 */
@Composable
private fun Hinweiszeile(inhalt: @Composable RowScope.() -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(top = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) { inhalt() }
}
