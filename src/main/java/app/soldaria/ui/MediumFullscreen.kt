/*
 * Shows a tour's media full screen in a horizontal pager, with a caption field below it and close,
 * page counter and delete buttons laid over the top. Media and tour are collected from
 * PhotoViewModel flows. Until the list arrives only a black box is drawn, and an empty list leaves
 * the screen through back. Caption input is buffered per medium id and written through
 * viewModel.setTitle only when the settled page changes or the composable is disposed. Seite draws
 * each page.
 */
package app.soldaria.ui

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.imePadding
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.soldaria.R
import app.soldaria.data.MediumEntity
import app.soldaria.data.TourStatus
import coil.compose.AsyncImage

@Composable
fun MediumFullscreen(viewModel: PhotoViewModel, back: () -> Unit) {
    val media by viewModel.media.collectAsState(initial = null)
    val tour by viewModel.tour.collectAsState(initial = null)
    // Delete is offered while recording or in draft, and for a failed tour only if it has no
    // serverId; a null tour or any other status hides the button.
    val deleteAllowed = when (tour?.status) {
        TourStatus.RECORDING -> true
        TourStatus.DRAFT -> true
        TourStatus.FAILED -> tour?.serverId == null
        else -> false
    }

    val list = media
    // Liste noch nicht geladen -> nur schwarzer Hintergrund
    if (list == null) {
        Box(Modifier.fillMaxSize().background(Color.Black)); return
    }
    if (list.isEmpty()) {
        // Runs back once per entry into this branch, so deleting the last medium empties the list
        // and closes the screen.
        LaunchedEffect(Unit) { back() }
        Box(Modifier.fillMaxSize().background(Color.Black)); return
    }

    // indexOfFirst yields -1 when no medium has startMediumId; that value is passed on unchanged.
    val startIndex = list.indexOfFirst { it.id == viewModel.startMediumId }
    val pagerState = rememberMediaPager(startIndex) { list.size }
    // The current page can still lie past the end after a deletion, e.g. page 2 of a list shrunk
    // to two items is clamped to index 1.
    val current = list.getOrNull(pagerState.currentPage.coerceAtMost(list.lastIndex)) ?: return

    // Pro Seite gepufferter Titel-Text; wird beim Seitenwechsel (gesetzt)
    // bzw. beim Verlassen (dispose) gespeichert.
    val edits = remember { mutableStateMapOf<String, String>() }
    var askDelete by remember { mutableStateOf(false) }
    val titleFocus = remember { FocusRequester() }
    val keyboard = LocalFocusManager.current
    // The field shows the buffered edit first, then the stored caption, then an empty string.
    val currentTitle = edits[current.id] ?: current.caption ?: ""
    // The effects below keep their first flush; through this it compares with the latest captions.
    val latest by rememberUpdatedState(list)

    // Iterates a copy of the map so clearing afterwards is independent of the loop. It compares
    // against latest, not the list captured when the effects started. A null caption counts as "",
    // so an untouched empty field on an uncaptioned medium triggers no setTitle, while "Hafen"
    // against null does.
    fun flush() {
        edits.toMap().forEach { (id, text) ->
            if (text != (latest.firstOrNull { it.id == id }?.caption ?: "")) viewModel.setTitle(id, text)
        }
        edits.clear()
    }
    // Seitenwechsel: Focus weg (Tastatur zu) + gepufferte Titel speichern
    LaunchedEffect(pagerState) {
        // settledPage changes only once a swipe has come to rest. snapshotFlow also emits the
        // starting page, which flushes an empty map and so does nothing.
        snapshotFlow { pagerState.settledPage }.collect {
            keyboard.clearFocus()
            flush()
        }
    }
    // Verlassen (dispose): letzte Seite inkl. aktueller Eingabe speichern
    DisposableEffect(Unit) { onDispose { flush() } }

    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
            ) { keyboard.clearFocus() },   // auf den Bildbereich tippen = Eingabe beenden
    ) {
        // Pager oben, Titel-Eingabe darunter.
        Column(Modifier.fillMaxSize()) {
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxWidth().weight(1f),
                key = { page -> list.getOrNull(page)?.id ?: page },
            ) { page ->
                val medium = list.getOrNull(page) ?: return@HorizontalPager
                // Only the settled page gets playing = true, so a video starts once the swipe
                // stops and neighbouring video pages stay still.
                Seite(medium, viewModel, playing = page == pagerState.settledPage)
            }
            // imePadding lifts the caption field above the keyboard while it is open.
            Column(
                Modifier
                    .fillMaxWidth()
                    .imePadding()
                    .navigationBarsPadding()
                    .padding(horizontal = 20.dp, vertical = 18.dp),
            ) {
                SectionTitle(stringResource(R.string.record_medium_title))
                // Typing only writes into edits under the current id; nothing reaches the view
                // model until flush.
                EditRow(
                    value = currentTitle,
                    setValue = { edits[current.id] = it },
                    platzhalter = stringResource(R.string.record_medium_title_hint),
                    stil = MaterialTheme.typography.titleLarge,
                    focus = titleFocus,
                )
            }
        }
        RoundButton(Icons.Default.Close, stringResource(R.string.shared_close), back,
            Modifier.align(Alignment.TopStart).statusBarsPadding().padding(12.dp))
        PageCounter(pagerState, Modifier.align(Alignment.TopCenter))
        if (deleteAllowed) {
            RoundButton(Icons.Default.DeleteOutline, stringResource(R.string.record_medium_delete),
                { askDelete = true },
                Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(12.dp))
        }
    }

    if (askDelete) {
        // The buffered edit is dropped before delete so the next flush cannot call setTitle for
        // the removed medium.
        AlertDialog(
            onDismissRequest = { askDelete = false },
            confirmButton = {
                TextButton(onClick = {
                    askDelete = false
                    edits.remove(current.id)   // nicht mehr speichern
                    viewModel.delete(current.id)
                }) { Text(stringResource(R.string.record_medium_delete)) }
            },
            dismissButton = {
                TextButton(onClick = { askDelete = false }) { Text(stringResource(android.R.string.cancel)) }
            },
            title = { Text(stringResource(R.string.record_medium_delete)) },
            text = { },
        )
    }
}

/** Eine Vollbildseite: Video (nur die sichtbare Seite startet) sonst Bild. */
@Composable
private fun Seite(m: MediumEntity, viewModel: PhotoViewModel, playing: Boolean) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // A video plays only while its page is settled; otherwise AsyncImage is given the same
        // file.
        if (m.type == "video" && playing) {
            VideoSurface(
                source = Uri.fromFile(viewModel.file(m)),
                modifier = Modifier.fillMaxSize(),
                standbild = viewModel.file(m),
            )
        } else {
            AsyncImage(
                model = viewModel.file(m),
                contentDescription = stringResource(R.string.record_medium_photo),
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        }
    }
}
