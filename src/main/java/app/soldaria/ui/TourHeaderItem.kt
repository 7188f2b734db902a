/*
 * Renders the tour's header grid item. It shows the file of the last medium as the image, a title
 * field bound to the shared title state, the start date formatted in the tour's own zone, and an
 * optional play action.
 */
package app.soldaria.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import app.soldaria.R
import app.soldaria.data.MediumEntity
import app.soldaria.data.TourEntity
import app.soldaria.data.TourStatus
import java.time.Instant

/** Grid-Eintrag: Titel-Eingabe, Datum, Abspielen (nur NACH dem Hochladen). */
@Composable
internal fun LazyGridItemScope.TourHeaderItem(
    formats: AppFormats,
    currentTour: TourEntity,
    viewModel: TourViewModel,
    media: State<List<MediumEntity>>,
    title: MutableState<String?>,
    abspielen: (String) -> Unit,
) {
    // onPlay stays null unless the tour has a server id and its status is UPLOADED, so play is
    // offered only then. The lambda captures that server id.
    TourHeader(
        image = media.value.lastOrNull()?.let { viewModel.file(it) },
        title = title.value.orEmpty(),
        setTitle = { title.value = it },
        placeholder =
            stringResource(
                if (currentTour.serverId == null) {
                    // Tours without a server id show the naming hint; tours that have one fall
                    // back to the untitled label.
                    R.string.record_tour_name
                } else {
                    R.string.record_tour_untitled
                },
            ),
        date = tourDate(formats, Instant.ofEpochMilli(currentTour.startMs), currentTour.zone),
        playLabel = stringResource(R.string.record_tour_play),
        onPlay =
            currentTour.serverId
                ?.takeIf { currentTour.status == TourStatus.UPLOADED }
                ?.let { id -> { abspielen(id) } },
    )
}
