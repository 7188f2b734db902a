/*
 * Renders the signup step where the user links a fitness tracker: a list of available providers, a
 * note for users without one, and a button to skip. WatchScreen reads the providers and verified
 * state from the view model, loads the list once, then refreshes it on each resume and on each
 * TrackerReturn event. Tapping a provider row that is not yet connected passes its id and the
 * onConnect callback to viewModel.connect. The skip button calls onDone directly, and InfoCard is
 * a plain title-over-text card.
 */
package app.soldaria.ui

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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Watch
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect

import app.soldaria.R
import app.soldaria.tracker.TrackerReturn
import app.soldaria.upload.TrackerProvider

/** Fitness-tracker connect step. */
@Composable
fun WatchScreen(viewModel: SignupViewModel, onConnect: (String) -> Unit, onDone: () -> Unit) {
    // The list state is nullable, and null blanks the list area below. Each new value from the
    // flow recomposes the screen.
    val providers by viewModel.providers.collectAsState()
    val verified by viewModel.verified.collectAsState()
    // Because the key is Unit, this load runs once when the screen enters composition. The resume
    // effect on the next line fires on every ON_RESUME, including the first, so both can run at
    // start.
    LaunchedEffect(Unit) { viewModel.loadProviders() }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { viewModel.refreshProviders() }
    // A tracker return may be redeemed only after that resume: its report reloads the list again.
    LaunchedEffect(Unit) { TrackerReturn.events.collect { viewModel.refreshProviders() } }

    Column(Modifier.fillMaxSize().background(Night).statusBarsPadding().navigationBarsPadding().padding(horizontal = 24.dp)) {
        Spacer(Modifier.height(40.dp))
        // The success banner appears only while verified is true. Otherwise the title sits
        // directly under the top spacer.
        if (verified) {
            Text(stringResource(R.string.record_verify_done), color = Success, style = MaterialTheme.typography.labelMedium)
            Spacer(Modifier.height(10.dp))
        }
        Text(stringResource(R.string.record_watch_title), color = Ink, style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(10.dp))
        Text(stringResource(R.string.record_watch_text), color = Muted, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(24.dp))

        // Only providers flagged available are listed, and connected ones stay in the list. For
        // example, with one available and one unavailable provider, a single row shows. If all are
        // unavailable, the list is an empty result, which shows the empty message rather than the
        // blank loading state.
        val available = providers?.filter { it.available }
        when {
            available == null -> Unit // loading
            available.isEmpty() -> Text(
                stringResource(R.string.record_watch_empty),
                color = Muted, style = MaterialTheme.typography.bodySmall,
            )
            else -> Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                available.forEach { provider ->
                    ProviderRow(provider) { viewModel.connect(provider.id, onConnect) }
                }
                Text(
                    stringResource(R.string.record_watch_more),
                    color = Muted, style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(horizontal = 2.dp),
                )
            }
        }

        Spacer(Modifier.height(20.dp))
        InfoCard(stringResource(R.string.record_watch_none_title), stringResource(R.string.record_watch_none_text))
        // This weighted spacer takes all the leftover column height, which pins the later button
        // to the bottom of the screen.
        Spacer(Modifier.weight(1f))
        TertiaryButton(stringResource(R.string.record_watch_later), onDone, Modifier.fillMaxWidth())
        Spacer(Modifier.height(20.dp))
    }
}

/**
 * Draws one tappable provider row: an icon tile, the name, and a status label on the right.
 */
@Composable
private fun ProviderRow(provider: TrackerProvider, onConnect: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(NightSurface)
            .border(1.dp, Ink.copy(alpha = 0.08f), RoundedCornerShape(14.dp))
            .clickable(enabled = !provider.connected, onClick = onConnect)
            .padding(horizontal = 14.dp, vertical = 13.dp),
        horizontalArrangement = Arrangement.spacedBy(11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(32.dp).clip(RoundedCornerShape(10.dp)).background(Ink.copy(alpha = 0.06f)),
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.Outlined.Watch, null, Modifier.size(17.dp), tint = Muted) }
        // A blank name, including one of only spaces, falls back to the provider id. The weight
        // lets the name take the row's spare width and pushes the status label to the end.
        Text(provider.name.ifBlank { provider.id }, color = Ink, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
        Text(
            stringResource(if (provider.connected) R.string.record_watch_connected else R.string.record_watch_connect),
            color = if (provider.connected) Success else Sun, style = MaterialTheme.typography.labelMedium,
        )
    }
}

/** Quiet card with a title over a short text. */
@Composable
fun InfoCard(title: String, text: String) {
    // Unlike ProviderRow, this card has no border or click handling, only a fainter background
    // tint.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Ink.copy(alpha = 0.04f))
            .padding(horizontal = 14.dp, vertical = 13.dp),
    ) {
        Text(title, color = Ink, style = MaterialTheme.typography.labelLarge)
        Spacer(Modifier.height(4.dp))
        Text(text, color = Muted, style = MaterialTheme.typography.bodySmall)
    }
}
