/*
 * Draws a back button with a title below it that moves into a compact bar as collapsed goes from 0
 * to 1. Height, font size and the title's start and bottom padding are all interpolated with the
 * same fraction. As a result the title slides from under the button to beside it.
 */
package app.soldaria.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.lerp
import androidx.compose.ui.unit.sp
import app.soldaria.R

/**
 * Kopf einer gestapelten Seite: Zurück-Knopf, darunter der Titel. Bei [collapsed] = 1 ist er
 * kompakt ([HEADER_COMPACT]) und der Titel steht klein neben dem Knopf; ohne Titel immer kompakt.
 */
@Composable
fun StackBackHeader(
    onBack: () -> Unit,
    title: String? = null,
    background: Color = NightBg,
    collapsed: Float = 0f,
) {
    // A header without a title has nothing to collapse, so the fraction is pinned at 1, the
    // compact height.
    val fraction = if (title == null) 1f else collapsed
    // Example: collapsed 0.5 gives a height halfway between HEADER_STACK_TALL and HEADER_COMPACT
    // and a title of 21.5 sp.
    Box(Modifier.fillMaxWidth().height(lerp(HEADER_STACK_TALL, HEADER_COMPACT, fraction)).background(background)) {
        IconButton(onClick = onBack, modifier = Modifier.padding(start = 4.dp)) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.shared_back), tint = Ink)
        }
        if (title != null) {
            // The start padding grows from 16 dp to 56 dp, which puts the collapsed title right of
            // the button, 4 dp in and 48 dp wide; the title is one line, ellipsized.
            Text(
                title,
                color = Ink,
                fontSize = lerp(26.sp, 17.sp, fraction),
                style = MaterialTheme.typography.headlineSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.align(Alignment.BottomStart)
                    .padding(start = lerp(16.dp, 56.dp, fraction), end = 16.dp, bottom = lerp(12.dp, 11.dp, fraction)),
            )
        }
    }
}
