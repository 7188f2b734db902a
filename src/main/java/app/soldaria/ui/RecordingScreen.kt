/*
 * Shows a running recording and reacts when it ends, driven by two RecordingState flows: the
 * current recording and the latest outcome. While a recording runs, it shows elapsed time updated
 * each second, distance, a map of anchored media, a media row, photo and video buttons that share
 * one camera permission request, and a hold-to-stop button. Once the recording is null, only the
 * outcome for the tour last shown counts. A kept outcome is consumed and leads to fertig, a
 * discarded one shows a notice until the user goes back to the tours, and with no outcome a plain
 * text says nothing is recording.
 */
package app.soldaria.ui

import android.Manifest
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.soldaria.SoldariaApp
import app.soldaria.R
import app.soldaria.recording.PhotoMark
import app.soldaria.recording.RecordingService
import app.soldaria.recording.RecordingState
import kotlinx.coroutines.delay

/**
 * Bildschirm der laufenden Aufzeichnung: Laufzeit, Strecke, Karte, Medien,
 * Foto-/Videoknöpfe und Stopp.
 */
@Composable
fun RecordingScreen(
    zurKamera: (video: Boolean) -> Unit,
    toPhoto: (tourId: String, mediumId: String) -> Unit,
    fertig: (tourId: String) -> Unit,
    einklappen: () -> Unit,
    toTours: () -> Unit
) {
    val context = LocalContext.current
    // The cast assumes the application class is SoldariaApp and throws ClassCastException
    // otherwise.
    val app = context.applicationContext as SoldariaApp
    // A null value is treated throughout as "no recording running".
    val recording by RecordingState.current.collectAsState()

    // Sekundentakt für die Laufzeitanzeige
    var nowMs by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on the tour id, so a new tour restarts the ticker. The loop ends only when this effect
    // leaves composition.
    LaunchedEffect(recording?.tourId) {
        while (true) {
            nowMs = System.currentTimeMillis()
            delay(1000L)
        }
    }

    // Foto und Video fragen dieselbe Kamera-Permission an; der gedrückte Knopf
    // merkt sich, welche Art gewünscht ist.
    var wantsVideo by rememberSaveable { mutableStateOf(false) }
    // The callback reads wantsVideo when the result arrives, so each button must set it before
    // launching. A denied request does nothing.
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) zurKamera(wantsVideo)
    }

    // Tour des zuletzt gezeigten Laufs merken, damit nur dessen Ergebnis
    // ausgewertet wird.
    var shownTourId by rememberSaveable { mutableStateOf<String?>(null) }
    // Written during composition and never reset to null, so after a stop it still holds the last
    // tour id and the following outcome can be matched to it.
    if (recording != null) shownTourId = recording?.tourId

    val latestOutcome by RecordingState.outcome.collectAsState()
    // An outcome for any other tour is ignored. Example: shownTourId "A" with an outcome for "B"
    // gives null, and the screen falls through to the "none" text.
    val outcome = latestOutcome?.takeIf { it.tourId == shownTourId }
    // behaltene Aufnahme: Ergebnis verbrauchen und zur fertigen Tour wechseln
    LaunchedEffect(outcome) {
        val o = outcome
        if (o != null && o.kept) {
            RecordingState.consumeOutcome(o.tourId)
            fertig(o.tourId)
        }
    }

    // keine laufende Aufzeichnung
    if (recording == null) {
        val o = outcome
        if (o != null && !o.kept) {
            // verworfene Aufnahme: Hinweis, Zurück führt zu den Touren
            Discarded(onBack = {
                RecordingState.consumeOutcome(o.tourId)
                toTours()
            })
            // Returning ends this composable early, so none of the running-recording UI or its
            // back handler is set up.
            return
        }
        if (o != null) return // behalten: Übergang läuft über den LaunchedEffect
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(
                stringResource(R.string.record_recording_none),
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // Same early return for the plain "no recording" case.
        return
    }
    // Only registered while a recording runs, because every earlier branch returns first. In that
    // state, system back collapses the screen instead of leaving it.
    BackHandler(onBack = einklappen)
    // The delegated state cannot be smart-cast, so the null case handled above is asserted here.
    val current = recording!!
    // Remembered per tour id, so the repository flow is created once per tour rather than on every
    // recomposition. Until it emits, the list is empty.
    val mediaFlow = remember(current.tourId) { app.repository.mediaFlow(current.tourId) }
    val media by mediaFlow.collectAsState(initial = emptyList())
    // nur Medien mit Ankerposition kommen auf die Karte
    val marks = remember(media) {
        media.mapNotNull { medium ->
            if (medium.anchorLng != null && medium.anchorLat != null) {
                PhotoMark(id = medium.id, lng = medium.anchorLng, lat = medium.anchorLat)
            } else null
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .padding(start = 12.dp, top = 10.dp, end = 12.dp)
        ) {
            CollapseButton(
                onClick = einklappen,
                modifier = Modifier.align(Alignment.CenterStart)
            )
            Box(Modifier.align(Alignment.Center)) {
                Zustandsmarke()
            }
        }
        // Example: nowMs − startMs = 3 725 400 ms gives 3725 s, shown below as "1:02:05". Any
        // negative difference is clamped to 0.
        val durationSeconds = ((nowMs - current.startMs) / 1000).coerceAtLeast(0L)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 26.dp, top = 14.dp, end = 26.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Bottom
        ) {
            val d = LocalFormats.current
            // Dauer als h:mm:ss; nur die Strecke folgt der Einheiteneinstellung
            Text("%d:%02d:%02d".format(d.locale, durationSeconds / 3600, (durationSeconds / 60) % 60, durationSeconds % 60), style = MaterialTheme.typography.displayMedium)
            // The meter value goes through distanceValue before being formatted with two decimals.
            // The label is chosen by the same imperial flag.
            Value(
                d.number(d.distanceValue(current.distanceM), decimals = 2),
                stringResource(if (d.imperial) R.string.record_recording_miles else R.string.record_recording_km)
            )
        }
        // weight(1f) gives the map all the height left between the header and the controls below.
        // Tapping a mark opens that medium within the running tour.
        RecordingMap(
            running = current,
            media = marks,
            onPhoto = { mediumId -> toPhoto(current.tourId, mediumId) },
            modifier = Modifier.fillMaxWidth().weight(1f).padding(top = 14.dp)
        )
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(14.dp))
            // Medien der laufenden Tour
            if (media.isNotEmpty()) {
                LazyRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Keying by medium id keeps each item's identity when media are added or
                    // reordered.
                    items(media.size, key = { index -> media[index].id }) { index ->
                        MediaItem(media, toPhoto, current, app, index)
                    }
                }
                Spacer(Modifier.height(20.dp))
            }
            // Fotoknopf und daneben der Videoknopf
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Sets the kind before the request, because the permission callback decides
                // between photo and video from wantsVideo.
                PrimaryButton(
                    onClick = {
                        wantsVideo = false
                        cameraPermission.launch(Manifest.permission.CAMERA)
                    },
                    modifier = Modifier.weight(1f),
                    inhalt = recordingCameraLabel
                )
                VideoButton(onClick = {
                    wantsVideo = true
                    cameraPermission.launch(Manifest.permission.CAMERA)
                })
            }
            Spacer(Modifier.height(10.dp))
            // Only tells the service to stop. This screen then changes through the state flows
            // above, once the recording turns null and an outcome arrives.
            HoldToStopButton(
                modifier = Modifier.fillMaxWidth().height(52.dp),
                onStop = { RecordingService.stop(context) }
            )
            Spacer(Modifier.height(20.dp))
        }
    }
}

/** Hinweis, dass die Aufnahme verworfen wurde; Zurück führt zu den Touren. */
@Composable
private fun Discarded(onBack: () -> Unit) {
    BackHandler(onBack = onBack) // System-Zurück wirkt wie der Knopf
    // Centered title, explanation and a button. The button does the same as system back, so both
    // consume the outcome before going to the tours.
    Column(
        modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text(
            stringResource(R.string.record_recording_discarded_title),
            style = MaterialTheme.typography.titleLarge
        )
        Spacer(Modifier.height(10.dp))
        Text(
            stringResource(R.string.record_recording_discarded_text),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(28.dp))
        PrimaryButton(
            onClick = onBack,
            modifier = Modifier.fillMaxWidth(),
            inhalt = recordingDiscardedLabel
        )
    }
}

/**
 * A 48 dp clickable circle around a 40 dp visible circle, giving a larger touch area than the
 * drawn button. One string serves as both the click label and the icon description.
 */
@Composable
private fun CollapseButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    val collapseButtonDescription = stringResource(R.string.record_recording_collapse)
    Box(
        modifier = modifier
            .size(48.dp)
            .clip(CircleShape)
            .clickable(
                role = Role.Button,
                onClickLabel = collapseButtonDescription,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        Box(
            Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.surfaceContainer)
                .border(1.dp, MaterialTheme.colorScheme.outlineVariant, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Default.KeyboardArrowDown,
                contentDescription = collapseButtonDescription,
                modifier = Modifier.size(24.dp),
                tint = Ink
            )
        }
    }
}

@Composable
private fun Zustandsmarke() {
    Row(
        modifier = Modifier
            .background(MaterialTheme.colorScheme.surfaceContainer, CircleShape)
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, CircleShape)
            .padding(start = 12.dp, end = 15.dp, top = 7.dp, bottom = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.size(8.dp).clip(CircleShape).background(Danger))
        Text(
            stringResource(R.string.record_recording_active),
            style = MaterialTheme.typography.labelMedium,
            color = Ink
        )
    }
}

/** Runder Videoknopf: nur das `Videocam`-Symbol, beschrieben über `record_recording_video`. */
@Composable
private fun VideoButton(onClick: () -> Unit) {
    // One string is used both for the accessibility click label and for the icon description.
    val videolabel = stringResource(R.string.record_recording_video)
    Box(
        modifier = Modifier
            .size(52.dp)
            .clip(CircleShape)
            .border(1.dp, MaterialTheme.colorScheme.outline, CircleShape)
            .clickable(
                role = Role.Button,
                onClickLabel = videolabel,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = Icons.Filled.Videocam,
            contentDescription = videolabel,
            modifier = Modifier.size(22.dp),
            tint = Ink
        )
    }
}

@Composable
private fun Value(value: String, beschriftung: String) {
    Column(horizontalAlignment = Alignment.End) {
        Text(value, style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(3.dp))
        Text(
            beschriftung,
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
