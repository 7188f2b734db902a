/*
 * Screen for importing a GPX file. The file comes from a shared-in ImportWish or from the document
 * picker, while the title and media are held as local state. Submit hands all three to
 * ImportViewModel. The view model's state drives the rest of the screen: Working disables the
 * pickers and shows the step with a progress bar, Failed shows the message, and Complete replaces
 * the submit button with play and back-to-tours actions.
 */
package app.soldaria.ui

import android.net.Uri

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.soldaria.R
import app.soldaria.importing.ImportWish

/**
 * GPX-Import: Datei (geteilt oder gewählt), Titel und Medien wählen, importieren; danach die
 * neue Tour abspielen ([open] mit ihrer Server-ID) oder zu den Touren ([done]).
 */
@Composable
fun ImportScreen(
    model: ImportViewModel,
    back: () -> Unit,
    open: (String) -> Unit,
    done: () -> Unit,
    preparedImport: ImportWish?,
) {
    val state by model.state.collectAsState()
    // The state is keyed on preparedImport, so a newly shared file replaces the chosen one. Only
    // ImportWish.File provides a URI; every other wish starts with no file.
    var gpx by remember(preparedImport) { mutableStateOf((preparedImport as? ImportWish.File)?.uri?.let(Uri::parse)) }
    // This state is not keyed, so a typed title survives a new shared file. The view model trims
    // it and treats a blank title as no title.
    var title by remember { mutableStateOf("") }
    var media by remember { mutableStateOf(emptyList<Uri>()) }
    // A cancelled picker returns null, and the previously chosen file stays.
    val pickGpx = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> uri?.let { gpx = it } }
    // Each pick replaces the whole media list rather than adding to it, so a pick that returns
    // nothing clears the list.
    val pickMedia = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { media = it }
    val working = state is ImportViewModel.State.Working
    Column(
        Modifier.fillMaxSize().background(NightBg).safeDrawingPadding().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        IconButton(onClick = back) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = Ink) }
        Text(stringResource(R.string.record_import_title), color = Ink, style = MaterialTheme.typography.headlineSmall)
        Text(stringResource(R.string.record_import_intro), color = Muted)
        // Only NotGpx and Refused produce an error line here; every other wish shows nothing.
        when (preparedImport) {
            ImportWish.NotGpx -> R.string.record_import_error_not_gpx
            ImportWish.Refused -> R.string.record_import_error_refused
            else -> null
        }?.let { Text(stringResource(it), color = Danger) }
        // The picker accepts any MIME type. Whether the content is GPX is checked only after
        // submit, by the view model's text checks.
        OutlinedButton(onClick = { pickGpx.launch(arrayOf("*/*")) }, enabled = !working) {
            // The chosen file is labelled by the last path segment of its URI.
            Text(gpx?.lastPathSegment ?: stringResource(R.string.record_import_pick_gpx))
        }
        BrandField(title, { title = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.record_import_title_label)) }, singleLine = true)
        OutlinedButton(onClick = { pickMedia.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)) }, enabled = !working) {
            Text(stringResource(R.string.record_import_pick_media))
        }
        // media.size is passed twice: once to pick the plural form and once as the format
        // argument.
        if (media.isNotEmpty()) Text(pluralStringResource(R.plurals.record_import_media_chosen, media.size, media.size), color = Muted)
        when (val s = state) {
            is ImportViewModel.State.Working -> {
                Text(stringResource(s.step), color = Ink)
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            is ImportViewModel.State.Failed -> Text(s.message.resolve(), color = Danger)
            is ImportViewModel.State.Complete -> {
                Text(stringResource(R.string.record_import_done), color = Success)
                PrimaryButton(onClick = { open(s.serverId) }, Modifier.fillMaxWidth()) { Text(stringResource(R.string.record_import_play)) }
                TextButton(onClick = done) { Text(stringResource(R.string.record_import_to_tours)) }
            }
            ImportViewModel.State.Idle -> {}
        }
        // After Complete the submit button disappears, so this screen offers no further submit.
        // During Working the button stays visible but disabled.
        if (state !is ImportViewModel.State.Complete) {
            // The button is enabled only when a file is chosen and no import is running. The let
            // covers the null case that the enabled flag already rules out.
            PrimaryButton(onClick = { gpx?.let { model.submit(it, title, media) } }, Modifier.fillMaxWidth(), enabled = gpx != null && !working) {
                Text(stringResource(R.string.record_import_submit))
            }
        }
    }
}
