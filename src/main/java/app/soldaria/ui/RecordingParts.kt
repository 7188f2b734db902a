/*
 * Small pieces for the recording screen. They are a 64 dp thumbnail for a medium of the running
 * tour, two button labels kept as composable values, and two helpers that leave the recording
 * screen by popping the back stack.
 */
package app.soldaria.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import app.soldaria.R
import app.soldaria.SoldariaApp
import app.soldaria.data.MediumEntity
import app.soldaria.recording.ActiveRecording
import coil.compose.AsyncImage

/** Ein Medium der laufenden Tour als Vorschaubild; Tippen öffnet es. */
@Composable
internal fun MediaItem(
    media: List<MediumEntity>,
    toPhoto: (tourId: String, mediumId: String) -> Unit,
    current: ActiveRecording,
    app: SoldariaApp,
    index: Int,
) {
    // index must lie inside media. It also numbers the fallback description, so the first medium
    // without a caption is described with 1.
    val medium = media[index]
    Box(
        Modifier.size(64.dp).clip(RoundedCornerShape(12.dp)).background(NightSurface)
            .clickable { toPhoto(current.tourId, medium.id) },
    ) {
        // The image is loaded from the repository's local file for this medium.
        AsyncImage(
            model = app.repository.mediumFile(medium),
            contentDescription = medium.caption ?: stringResource(R.string.record_recording_medium_fallback, index + 1),
            modifier = Modifier.matchParentSize(),
            contentScale = ContentScale.Crop,
        )
        if (medium.type == "video") VideoBadge(Modifier.align(Alignment.BottomEnd).padding(4.dp))
    }
}

/**
 * The labels are kept as values so callers can pass them directly as button content.
 */
internal val recordingCameraLabel: @Composable () -> Unit = { ButtonLabel(stringResource(R.string.record_recording_photo)) }

internal val recordingDiscardedLabel: @Composable () -> Unit = { ButtonLabel(stringResource(R.string.record_recording_discarded_back)) }

/** Leaves the recording screen for the tab below it; the recording goes on. */
internal fun collapseToTab(nav: NavHostController) {
    // Pops up to and including the aufzeichnung entry, so whatever lies below it becomes visible.
    nav.popBackStack("aufzeichnung", inclusive = true)
}

/** Leaves the recording screen for [route] further down the stack. */
internal fun collapseTo(nav: NavHostController, route: String) {
    // Keeps route itself on the stack and removes everything above it. If route is not on the
    // stack, nothing is popped.
    nav.popBackStack(route, inclusive = false)
}
