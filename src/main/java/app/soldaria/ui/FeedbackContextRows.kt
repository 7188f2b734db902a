/*
 * Draws a context map as one rounded card, each entry a row with its name, passed through
 * contextName, beside its value; rows keep the map's insertion order.
 */
package app.soldaria.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import java.util.LinkedHashMap

@Composable
internal fun AnimatedVisibilityScope.FeedbackContextRows(context: LinkedHashMap<String, String>) {
    // The top padding comes before clip and background, so it spaces the card from what is above
    // it; the last 14dp pads the rows inside the card.
    Column(
        Modifier
            .padding(top = 6.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(NightSurface)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // An empty map still draws an empty, padded card.
        context.forEach { (name, value) ->
            Row(verticalAlignment = Alignment.Top) {
                // The weights split each row 40/60, so a long value wraps within its column, and
                // top alignment keeps the name level with the value's first line.
                Text(
                    contextName(name), Modifier.weight(.4f), color = Muted,
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    value, Modifier.weight(.6f), color = Ink,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
