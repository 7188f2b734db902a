/*
 * Renders the tour's detail block in a lazy grid, in this order: a stats row, a status line, an
 * editable description and, when there is a route, a map. Title and description are mutable state
 * owned by the caller, so edits made here are what the status line's retry uploads. Photo pins
 * come from the media list and are recomputed only when that list changes.
 */
package app.soldaria.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.soldaria.R
import app.soldaria.data.MediumEntity
import app.soldaria.data.TourEntity
import app.soldaria.recording.PhotoMark
import app.soldaria.recording.TrackPoint

/**
 * Grid-Eintrag: Stats, Zustandszeile, Beschreibung, Karte.
 */
@Composable
internal fun LazyGridItemScope.TourDetailItem(
    formats: AppFormats,
    currentTour: TourEntity,
    viewModel: TourViewModel,
    title: MutableState<String?>,
    description: MutableState<String?>,
    toPhoto: (String) -> Unit,
    media: State<List<MediumEntity>>,
    route: State<List<TrackPoint>>,
) {
    Column(
        Modifier.padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(18.dp))
        // Duration is known only once the tour has an end time. For example, startMs 0 and endMs
        // 150000 give 2 minutes after integer division, and a negative span is clamped to 0. The
        // bare null fills a positional argument of tourStats.
        TourStatsRow(
            stats = tourStats(
                formats,
                distanceM = currentTour.distanceM,
                null,
                durationMin = currentTour.endMs?.let { e ->
                    ((e - currentTour.startMs) / 60_000L).coerceAtLeast(0L)
                },
                photos = media.value.size,
                labels = tourStatLabels(media.value.size),
            ),
        )
        // The retry lambda reads title and description when it is tapped, not when it is composed,
        // so it uploads the latest edits.
        Zustandszeile(
            status = currentTour.status,
            error = currentTour.error,
            erneutVersuchen = { viewModel.upload(title.value, description.value) },
        )
        Spacer(Modifier.height(16.dp))

        TourDescriptionRow(
            value = description.value.orEmpty(),
            setValue = { description.value = it },
            placeholder = stringResource(R.string.record_tour_description_hint),
        )

        // Nur Fotos mit Anker-Koordinaten werden als Marker auf der Karte gezeigt;
        // Tippen auf einen Marker öffnet das Foto.
        val pins = remember(media.value) {
            // return@mapNotNull drops a medium that lacks either coordinate. PhotoMark receives
            // longitude before latitude.
            media.value.mapNotNull { m ->
                PhotoMark(m.id, m.anchorLng ?: return@mapNotNull null, m.anchorLat ?: return@mapNotNull null)
            }
        }
        // Fewer than two track points hides the whole route section, including its title and
        // spacers.
        if (route.value.size >= 2) {
            Spacer(Modifier.height(22.dp))
            SectionTitle(stringResource(R.string.record_tour_route))
            Spacer(Modifier.height(10.dp))
            TourMap(
                track = route.value,
                media = pins,
                onPhoto = toPhoto,
                modifier = Modifier.fillMaxWidth().height(TOUR_MAP_HEIGHT),
            )
        }
        Spacer(Modifier.height(22.dp))
    }
}
