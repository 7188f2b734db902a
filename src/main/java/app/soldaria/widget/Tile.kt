/*
 * Builds the Glance content of the recording widget from values the caller has already computed,
 * and keeps no state of its own. The type of view alone picks the layout. Idle uses only the three
 * plain strings. Running uses texts, the optional clock RemoteViews and the optional sketch
 * bitmap. The open intent is attached once, to the outer column, so the whole tile shares a single
 * tap action.
 */
package app.soldaria.widget

import android.content.Intent
import android.graphics.Bitmap
import android.widget.RemoteViews
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.action.clickable
import androidx.glance.appwidget.AndroidRemoteViews
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import app.soldaria.R
import app.soldaria.ui.Ink
import app.soldaria.ui.Muted
import app.soldaria.ui.OnCta

/**
 * Die Kachel des Widgets: im Leerlauf App-Name, Hinweis und Aufnahme-Knopf; während einer Aufnahme
 * Uhr, Spur, Zustand und Strecke. Ein Tippen öffnet [open].
 */
@Composable
fun Tile(
    view: WidgetView,
    appLabel: String,
    idleText: String,
    recordText: String,
    texts: WidgetTexts,
    sketch: Bitmap?,
    clock: RemoteViews?,
    open: Intent,
) {
    // Background and click action sit on the outermost column, so a tap anywhere on the tile,
    // including its 14 dp padding, launches open.
    Column(
        GlanceModifier.fillMaxSize()
            .background(ImageProvider(R.drawable.record_widget_bg))
            .padding(14.dp)
            .clickable(actionStartActivity(open)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        when (view) {
            // Idle ignores texts, sketch and clock entirely, so the caller may pass them stale or
            // null in this state.
            WidgetView.Idle -> {
                Text(appLabel, style = TextStyle(color = ColorProvider(Ink), fontSize = 15.sp, fontWeight = FontWeight.Bold))
                Text(idleText, style = TextStyle(color = ColorProvider(Muted), fontSize = 12.sp))
                Spacer(GlanceModifier.height(10.dp))
                // The record label only looks like a button, through the cta drawable and its
                // padding. It has no click action of its own, so a tap on it reaches the column's
                // open intent.
                Text(
                    recordText,
                    modifier = GlanceModifier.background(ImageProvider(R.drawable.record_widget_cta)).padding(horizontal = 16.dp, vertical = 7.dp),
                    style = TextStyle(color = ColorProvider(OnCta), fontSize = 13.sp, fontWeight = FontWeight.Bold),
                )
            }
            is WidgetView.Running -> {
                // The row centres the clock and the sketch against each other vertically, whatever
                // height each one has.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A null clock leaves its slot out. The sketch then still keeps its 10 dp
                    // start padding, so it stays slightly indented.
                    clock?.let { AndroidRemoteViews(it) }
                    // The bitmap is scaled into a fixed 66 by 26 dp box. It has no content
                    // description, so it stays decorative for accessibility.
                    sketch?.let { Image(ImageProvider(it), contentDescription = null, modifier = GlanceModifier.padding(start = 10.dp).size(66.dp, 26.dp)) }
                }
                // Both lines of the running state are read from texts; nothing here reads fields
                // of Running itself.
                Text(texts.state, style = TextStyle(color = ColorProvider(Muted), fontSize = 12.sp))
                Text(texts.distance, style = TextStyle(color = ColorProvider(Ink), fontSize = 15.sp, fontWeight = FontWeight.Bold))
            }
        }
    }
}
