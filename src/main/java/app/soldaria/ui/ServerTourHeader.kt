/*
 * Fills the shared TourHeader for a tour on the server and adds a small status line. The cover
 * path from the server row becomes an absolute address by putting the server URL in front of it.
 * The date appears only once the detail has loaded with a start, and it is formatted in the
 * detail's zone. The play callback stays null unless the row is playable; when it is set, it
 * passes the tour id on. A null title shows as empty text with the untitled placeholder.
 */
package app.soldaria.ui

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.soldaria.R
import app.soldaria.SoldariaApp
import app.soldaria.upload.ServerTour
import app.soldaria.upload.ServerTourDetail

/** Kopf einer Server-Tour: Cover, Titel-Eingabe, Datum und Abspielen, sobald sie fertig ist. */
@Composable
internal fun ServerTourHeader(
    tour: ServerTour?,
    title: String?,
    onTitle: (String) -> Unit,
    app: SoldariaApp,
    detail: ServerTourDetail?,
    formats: AppFormats,
    onPlay: (String) -> Unit,
) = TourHeader(
    image = tour?.cover?.let { app.serverUrl() + it },
    title = title.orEmpty(),
    setTitle = onTitle,
    placeholder = stringResource(R.string.record_servertour_untitled),
    date = detail?.start?.let { tourDate(formats, it, detail.zone) },
    playLabel = stringResource(R.string.record_servertour_play),
    onPlay = tour?.takeIf { it.playable }?.let { t -> { onPlay(t.id) } },
)

/** Zustandszeile unter dem Raster, z. B. während des Ladens. */
@Composable
internal fun Status(@StringRes text: Int) {
    // Centred across the full width with 24 dp padding; the caller passes a string resource id,
    // not text.
    Text(
        stringResource(text),
        Modifier.fillMaxWidth().padding(24.dp),
        color = Muted,
        style = MaterialTheme.typography.labelMedium,
        textAlign = TextAlign.Center,
    )
}
