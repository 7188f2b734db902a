/*
 * Settings screen for this device. Two switches show the view model's autoPhotos and
 * cameraToGallery flows and write changes back through its setters. A third switch appears only
 * when push is available, and its state is kept locally. A last row hands off to feedback. Every
 * row toggles from the switch or from a tap anywhere on the row.
 */
package app.soldaria.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.soldaria.R
import app.soldaria.SoldariaApp
import app.soldaria.push.SoldariaPush
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.launch

/**
 * Die Geräte-Einstellungen: Fotos automatisch ergänzen, Kamerafotos in die Galerie,
 * Mitteilungen (nur wenn Push eingerichtet ist) und der Weg zur Rückmeldung.
 */
@Composable
fun DeviceScreen(viewModel: DeviceViewModel, onFeedback: () -> Unit, onBack: () -> Unit) {
    // The cast assumes the application object is SoldariaApp. That object is what
    // SoldariaPush.available, enable and disable receive.
    val app = LocalContext.current.applicationContext as SoldariaApp
    // Collecting the flows recomposes a row whenever the view model changes the value, so each
    // state text follows its switch.
    val autoPhotos by viewModel.autoPhotos.collectAsState()
    val toGallery by viewModel.cameraToGallery.collectAsState()
    // The push switch's enable and disable calls run in coroutines launched from this scope.
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize().background(Night).statusBarsPadding()) {
        StackBackHeader(onBack, stringResource(R.string.record_device_title), background = Night)
        SwitchRow(
            R.string.record_profile_autophotos_switch,
            if (autoPhotos) R.string.record_profile_autophotos_on else R.string.record_profile_autophotos_off,
            autoPhotos, viewModel::setAutoPhotos,
        )
        SwitchRow(
            R.string.record_device_gallery_switch,
            if (toGallery) R.string.record_device_gallery_on else R.string.record_device_gallery_off,
            toGallery, viewModel::setCameraToGallery,
        )
        // Without Firebase there is nothing to switch.
        if (SoldariaPush.available(app)) {
            // The initial value comes from Firebase's auto-init flag when the row first composes.
            // After that only this state changes; Firebase is not read again while the row stays
            // in composition.
            var push by remember { mutableStateOf(FirebaseMessaging.getInstance().isAutoInitEnabled) }
            // Turning the switch on stores the Boolean that enable returns. Turning it off runs
            // disable and then sets false, whatever disable returns.
            SwitchRow(
                R.string.record_device_notifications,
                if (push) R.string.record_device_notifications_on else R.string.record_device_notifications_off,
                push,
            ) { an ->
                scope.launch { push = if (an) SoldariaPush.enable(app) else SoldariaPush.disable(app).let { false } }
            }
        }
        // The feedback row uses the same padding as SwitchRow, and the whole row is the click
        // target.
        Column(Modifier.fillMaxWidth().clickable(onClick = onFeedback).padding(horizontal = 24.dp, vertical = 14.dp)) {
            Text(stringResource(R.string.record_profile_feedback), color = Ink, style = MaterialTheme.typography.bodyLarge)
            Text(stringResource(R.string.record_help_feedback_sub), color = Muted, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** Eine Zeile mit Titel, Zustandstext und Schalter; ein Tippen auf die Zeile schaltet um. */
@Composable
private fun SwitchRow(title: Int, state: Int, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The row's click passes the negated current value, so tapping the row does the same as
    // flipping the Switch. The Switch itself reports its new value directly.
    Row(
        Modifier.fillMaxWidth().clickable { onChange(!checked) }.padding(horizontal = 24.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the two texts the remaining width and pushes the switch to the end of
        // the row.
        Column(Modifier.weight(1f)) {
            Text(stringResource(title), color = Ink, style = MaterialTheme.typography.bodyLarge)
            Text(stringResource(state), color = Muted, style = MaterialTheme.typography.bodySmall)
        }
        Switch(checked, onChange, colors = SwitchDefaults.colors(checkedTrackColor = Sun, checkedThumbColor = OnCta))
    }
}
