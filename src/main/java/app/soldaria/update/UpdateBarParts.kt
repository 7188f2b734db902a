/*
 * Small composables shared by the update bars: a close icon in Muted whose content description is
 * the "later" string, a Sun-coloured download percentage formatted through AppFormats, and an
 * empty overlay as the default.
 */
package app.soldaria.update

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import app.soldaria.R
import app.soldaria.ui.AppFormats
import app.soldaria.ui.Muted
import app.soldaria.ui.Sun

/** Schließen-Symbol der Leiste ("später"). */
@Composable
fun DismissIcon() {
    Icon(Icons.Filled.Close, stringResource(R.string.record_update_later), tint = Muted)
}

/** Prozentanzeige des Downloads; ohne Prozentwert leer. */
@Composable
fun LoadingLabel(fmt: AppFormats, style: TextStyle, percent: Int?) {
    // A null percent still emits a Text, with an empty string; 42 becomes fmt.number(42, 0)
    // followed by " %".
    Text(percent?.let { "${fmt.number(it, 0)} %" } ?: "", style = style, color = Sun)
}

/** Die Leisten haben ohne eigene Überlagerung keine. */
@Composable
fun BoxScope.defaultOverlay() = Unit
