/*
 * Renders the body of one server tour grid item. It shows a stats row built from the tour and its
 * loaded detail, and a notice while the tour is not yet playable. Below that come any error, an
 * editable description and a photo backfill suggestion, followed by the outcome of accepting it.
 * It ends with a route map that carries photo marks. All state is owned by the caller and passed
 * in as State or MutableState. Accepting or discarding the suggestion is delegated to the view
 * model.
 */
package app.soldaria.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.soldaria.SoldariaApp
import app.soldaria.R
import app.soldaria.gallery.GalleryItem
import app.soldaria.gallery.backfillMessage
import app.soldaria.recording.PhotoMark
import app.soldaria.recording.thinOut
import app.soldaria.upload.ServerMedium
import app.soldaria.upload.ServerTour
import app.soldaria.upload.ServerTourDetail
import java.time.Duration

/**
 * Only three inputs are written to. The description changes on each edit, backfillMessageState is
 * set when an accept finishes, and largePhoto is set when a map photo is tapped. Every other input
 * is only read.
 */
@Composable
internal fun LazyGridItemScope.ServerTourItemContent(
    formats: AppFormats,
    tour: ServerTour?,
    media: List<ServerMedium>,
    description: MutableState<String?>,
    detail: State<ServerTourDetail?>,
    error: State<UiText?>,
    suggestion: State<List<GalleryItem>>,
    vm: ServerTourViewModel,
    app: SoldariaApp,
    backfillMessageState: MutableState<UiText?>,
    backfillRunning: State<Boolean>,
    largePhoto: MutableState<String?>,
) {
    Column(Modifier.padding(horizontal = 20.dp)) {
        Spacer(Modifier.height(18.dp))
        val t = detail.value

        // Distance is passed in metres, so 2.5 km becomes 2500.0. A missing tour yields 0.0 rather
        // than null, while gainM stays null. The photo count is taken from all media, including
        // items without anchor coordinates.
        val stats = tourStats(
            distanceM = (tour?.km ?: 0.0) * 1000,
            gainM = tour?.gainM,
            durationMin = t?.let {
                // Duration is only computed when both start and end exist, and whole minutes are
                // truncated. For example, 90 seconds gives 1 and one and a half hours gives 90. An
                // end before the start gives a negative count.
                val s = it.start; val e = it.end
                if (s != null && e != null) Duration.between(s, e).toMinutes() else null
            },
            photos = media.size,
            labels = tourStatLabels(media.size),
            f = formats,
        )

        TourStatsRow(stats)

        // A tour that is not playable yet is still being processed on the server.
        if (tour != null && !tour.playable) {
            Row(
                Modifier.fillMaxWidth().padding(top = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Default.HourglassEmpty,
                    contentDescription = null,
                    modifier = Modifier.size(15.dp),
                    tint = Sun,
                )
                Text(
                    stringResource(R.string.record_servertour_processing),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }

        // The error line is only composed while the error state is non-null.
        error.value?.let {
            Text(
                it.resolve(),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.padding(top = 10.dp),
            )
        }

        Spacer(Modifier.height(16.dp))

        // A null description is shown as an empty field. The first edit writes the typed string
        // into the caller's state, so clearing the field stores "" rather than null.
        TourDescriptionRow(
            description.value ?: "",
            { description.value = it },
            stringResource(R.string.record_servertour_description_hint),
        )

        // The suggestion's size and video count are passed with false for the second argument.
        // When backfillMessage returns null, no suggestion row or buttons are shown.
        val backfillLabel = backfillMessage(suggestion.value.size, false, suggestion.value.count { it.isVideo })
        backfillLabel?.let {
            Row(
                Modifier.fillMaxWidth().padding(top = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Default.AddPhotoAlternate,
                    contentDescription = null,
                    modifier = Modifier.size(15.dp),
                    tint = Sun,
                )
                Text(
                    it.resolve(),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // The outcome of accepting lands in `backfillMessageState` and is shown below.
                TextButton(
                    onClick = {
                        vm.acceptPhotos(app) { count ->
                            backfillMessageState.value =
                                backfillMessage(count, true, suggestion.value.count { it.isVideo })
                                    ?: UiText.of(R.string.record_servertour_backfill_failed)
                        }
                    },
                    enabled = !backfillRunning.value,
                    contentPadding = PaddingValues(horizontal = 0.dp),
                ) {
                    // While a backfill runs, both buttons are disabled and the accept label
                    // switches to the running text.
                    if (backfillRunning.value) {
                        Text(stringResource(R.string.record_servertour_backfill_running))
                    } else {
                        Text(stringResource(R.string.record_servertour_backfill_accept))
                    }
                }
                TextButton(
                    onClick = { vm.discardSuggestion() },
                    enabled = !backfillRunning.value,
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    ),
                ) {
                    Text(stringResource(R.string.record_servertour_backfill_decline))
                }
            }
        }
        // The outcome message is separate state from the suggestion, so it stays visible after the
        // suggestion row is gone.
        backfillMessageState.value?.let {
            Text(
                it.resolve(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.padding(top = 10.dp),
            )
        }

        // Memoised on the loaded detail so unrelated recompositions (such as
        // description keystrokes) don't re-thin the route or re-map the marks.
        val route = remember(detail.value) { detail.value?.route?.thinOut().orEmpty() }
        val marks = remember(detail.value) {
            // Media lacking either anchor coordinate are dropped. Each mark keeps the medium's id,
            // and TourMap hands that id to onPhoto when the mark is tapped.
            media.mapNotNull { m ->
                val lng = m.anchorLng
                val lat = m.anchorLat
                if (lng != null && lat != null) PhotoMark(m.id, lng, lat) else null
            }
        }
        // At least two route points are needed to draw a track. With zero or one point, the title
        // and map are skipped entirely.
        if (route.size >= 2) {
            Spacer(Modifier.height(22.dp))
            SectionTitle(stringResource(R.string.record_servertour_route))
            Spacer(Modifier.height(10.dp))
            TourMap(
                track = route,
                media = marks,
                onPhoto = { largePhoto.value = it },
                modifier = Modifier.fillMaxWidth().height(TOUR_MAP_HEIGHT),
            )
        }

        // The bottom spacer is always added, whether or not the map was shown.
        Spacer(Modifier.height(22.dp))
    }
}
