package app.soldaria.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.Landscape
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import app.soldaria.R
import coil.compose.AsyncImage
import java.time.Instant
import java.time.ZoneId

/**
 * Bausteine der Tour-Detailseite.
 *
 * | Baustein | Wann |
 * |---|---|
 * | [rememberHeaderGone] / [TourTopBar] | sticky Titelleiste (`gone` steuert Hintergrund/Schrift) |
 * | [TourHeader] | Kopf: bildgefüllte Box (Seitenverhältnis [TOUR_HEADER_RATIO]) mit Verlauf-Scrim, (optionalem) Play-Rad, Titel und Datum |
 * | [tourDate] / [tourStats] | Start in Zeitzone formatieren / Kennzahlen-Kacheln zusammenbauen |
 * | [TourStatsRow] | Kennzahlen nebeneinander, getrennt durch Hairlines |
 * | [TourDescriptionRow] | Beschreibungsfeld mit Hairline darüber |
 */

/** Seitenverhältnis des Kopfbilds (Breite ÷ Höhe). */
internal const val TOUR_HEADER_RATIO = 1.6f

/** Höhe des Inhalts der Titelleiste (ohne Statusleiste). */
private val TOP_BAR_HEIGHT = 64.dp

/**
 * `true`, sobald der Kopf aus dem Bild gescrollt ist: ein späteres Element steht
 * oben, oder der Scroll-Versatz übersteigt die Kopfhöhe
 * (`screenWidth / [TOUR_HEADER_RATIO]`) abzüglich Leistenhöhe und Statusleiste.
 */
@Composable
internal fun rememberHeaderGone(grid: LazyGridState): Boolean {
    val density = LocalDensity.current
    val screenWidthDp = LocalConfiguration.current.screenWidthDp
    val topInsetPx = WindowInsets.statusBars.getTop(density)
    // The bar overlays the header, so the header counts as gone once its bottom edge reaches the
    // bar's bottom edge. Example: 400 dp width gives a 250 dp header, minus 64 dp leaves 186 dp;
    // at density 2.75 that is 511.5 px, minus a 66 px status bar inset gives 445.5 px.
    val goneAt = with(density) { (screenWidthDp.dp / TOUR_HEADER_RATIO - TOP_BAR_HEIGHT).toPx() } -
        topInsetPx
    // Keyed on goneAt so a width or inset change, such as rotation, rebuilds the derived state.
    // derivedStateOf recomposes callers only when the boolean flips, not on every scrolled pixel.
    return remember(grid, goneAt) {
        derivedStateOf {
            // The offset belongs to the first visible item only and restarts at 0 once a later
            // item reaches the top, so the index check keeps the result true after the header has
            // left.
            grid.firstVisibleItemIndex > 0 ||
                grid.firstVisibleItemScrollOffset > goneAt
        }
    }.value
}

/**
 * Die Titelleiste der Übersicht: im Ruhezustand transparent über dem Kopfbild,
 * mit [gone] blendet sie [NightBg], den Titel und die Hairline an ihrer
 * Unterkante weich ein. Der Inhalt sitzt unter der Statusleiste.
 */
@Composable
internal fun TourTopBar(
    gone: Boolean,
    title: String,
    menuLabel: String,
    onBack: () -> Unit,
    onMenu: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A single 0..1 value drives the background, title and divider alpha and the fading button
    // tint, so all four stay in step.
    val reveal by animateFloatAsState(
        if (gone) 1f else 0f,
        animationSpec = Motion.effect(),
        label = "leiste",
    )
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(NightBg.copy(alpha = reveal)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Inset padding sits on the Row, not the Column, so the background also covers the area
        // under the status bar while the buttons and title sit below it.
        Row(
            modifier = Modifier
                .statusBarsPadding()
                .fillMaxWidth()
                .height(TOP_BAR_HEIGHT)
                .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Knopf-Hintergrund verblasst, während die Leiste einblendet; der Titel
            // blendet über die Deckkraft ein.
            val buttonTint = Night.copy(alpha = (1f - reveal) * 0.54f)
            // The tint alpha is 0.54 at rest, 0.27 at reveal 0.5 and 0 when fully shown, where the
            // bar background replaces the button circles.
            RoundButton(
                symbol = Icons.AutoMirrored.Filled.ArrowBack,
                description = stringResource(R.string.shared_back),
                onClick = onBack,
                background = buttonTint,
            )
            // The title is always laid out and only faded, so the buttons keep their positions.
            // weight(1f) gives it the space between them, and long titles end in an ellipsis.
            Text(
                title,
                color = Ink,
                style = MaterialTheme.typography.titleMedium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                modifier = Modifier
                    .weight(1f)
                    .alpha(reveal),
            )
            RoundButton(
                symbol = Icons.Outlined.MoreHoriz,
                description = menuLabel,
                onClick = onMenu,
                background = buttonTint,
            )
        }
        // The divider is invisible at rest and reaches alpha 0.10 only when the bar is fully
        // shown.
        HorizontalDivider(color = Ink.copy(alpha = 0.10f * reveal))
    }
}

/**
 * Kopf der Übersicht: bildgefüllte Box mit Seitenverhältnis [TOUR_HEADER_RATIO],
 * Verlauf-Scrim darüber und Titel samt Datum unten.
 */
@Composable
internal fun TourHeader(
    image: Any?,
    title: String,
    setTitle: (String) -> Unit,
    placeholder: String,
    date: String?,
    // Abspielen der gezeigten Tour: ohne onPlay kein Rad über dem Kopfbild.
    playLabel: String,
    onPlay: (() -> Unit)?,
) {
    // Remembered so the same requester survives recomposition.
    val titleFocus = remember { FocusRequester() }
    // Das Bild füllt die Box zugeschnitten; ohne Bild steht ein Platzhalter-Symbol.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(TOUR_HEADER_RATIO),
        contentAlignment = Alignment.TopStart,
    ) {
        if (image != null) {
            AsyncImage(
                model = image,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.surfaceContainer),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Outlined.Landscape,
                    contentDescription = null,
                    modifier = Modifier.size(40.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f),
                )
            }
        }
        // Scrim über dem ganzen Kopf: oben leicht abgedunkelt, unten fast deckend.
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        0f to Color(0x66000000),
                        0.32f to Color(0x1A000000),
                        1f to Color(0xF00A0D12),
                    ),
                ),
        )

        // Abspielrad mittig über dem Kopfbild.
        if (onPlay != null) {
            // Clipped before the background and the click handler, so both the fill and the press
            // feedback are drawn as a circle.
            Box(
                Modifier
                    .align(Alignment.Center)
                    .size(66.dp)
                    .clip(CircleShape)
                    .background(Night.copy(alpha = 0.54f))
                    .clickable(onClickLabel = playLabel, onClick = onPlay),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Default.PlayArrow,
                    contentDescription = playLabel,
                    modifier = Modifier.size(38.dp),
                    tint = Ink,
                )
            }
        }

        Column(
            Modifier
                .align(Alignment.BottomStart)
                .padding(start = 18.dp, end = 14.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            EditRow(
                value = title,
                setValue = setTitle,
                platzhalter = placeholder,
                stil =
                    // Lange Titel abstufen, damit sie auch mehrzeilig Platz finden.
                    when {
                        // Length counts UTF-16 chars: up to 34 uses headlineMedium, 35 to 64 uses
                        // headlineSmall, and 65 or more uses titleLarge.
                        title.length <= 34 -> MaterialTheme.typography.headlineMedium
                        title.length <= 64 -> MaterialTheme.typography.headlineSmall
                        else -> MaterialTheme.typography.titleLarge
                    },
                focus = titleFocus,
                // Unten bündig enden: Titel und Datum stehen direkt übereinander.
                textAlignment = Alignment.Bottom,
            )
            // With a null date there is no date line, and the title alone ends at the bottom
            // padding.
            date?.let {
                Text(
                    it,
                    color = Muted,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
        }
    }
}

/**
 * Start der Tour als lesbares Datum in **ihrer Zeitzone**. Fehlt die Zeitzone
 * oder ist sie ungültig, gilt die des Geräts.
 */
internal fun tourDate(f: AppFormats, start: Instant, zone: String?): String {
    // ZoneId.of throws on an unknown or blank ID; runCatching turns that into null, so such values
    // fall back to the device zone just like a missing zone.
    val id = zone?.let { z -> runCatching { ZoneId.of(z) }.getOrNull() }
        ?: ZoneId.systemDefault()
    return f.longDate.format(start.atZone(id))
}

/** Lokalisierte Beschriftungen der Kennzahl-Kacheln. */
@Composable
internal fun tourStatLabels(photos: Int): TourStatLabels = TourStatLabels(
    distance = stringResource(R.string.record_tour_stat_distance),
    gain = stringResource(R.string.record_tour_stat_gain),
    duration = stringResource(R.string.record_tour_stat_duration),
    photos = pluralStringResource(R.plurals.record_tour_stat_photos, photos),
)

/**
 * Kennzahl-Kacheln der Tour in Nutzer-Einheiten. Fixe Reihenfolge
 * **Strecke · ⌃ · Dauer · Fotos**; Anstieg unter 1 und Dauer unter 1 Minute
 * entfallen.
 */
internal fun tourStats(
    f: AppFormats,
    distanceM: Double,
    gainM: Double?,
    durationMin: Long?,
    photos: Int,
    labels: TourStatLabels,
): List<TourStat> = buildList {
    // Distance is always present and always first, shown with one decimal.
    add(
        TourStat(
            f.number(f.distanceValue(distanceM), 1),
            f.distanceUnit,
            labels.distance,
        ),
    )
    // The threshold applies to meters before conversion, so gain that is null or under 1 m drops
    // the tile whatever the user's unit.
    if (gainM != null && gainM >= 1.0) {
        add(
            TourStat(
                f.number(f.elevationValue(gainM), 0),
                f.elevationUnit,
                labels.gain,
            ),
        )
    }
    // Null, zero or negative durations drop the tile. Under an hour it shows minutes, for example
    // 45 becomes "45 min"; from an hour on it shows h:mm, for example 125 becomes "2:05 h" and 60
    // becomes "1:00 h".
    if (durationMin != null && durationMin >= 1) {
        val m = durationMin // ≥ 1 ⇒ kein 0-Min-Wert
        add(
            if (m < 60) TourStat(m.toString(), "min", labels.duration)
            else TourStat(
                "${m / 60}:${(m % 60).toString().padStart(2, '0')}",
                "h",
                labels.duration,
            ),
        )
    }
    // Photos are always last and appear even at 0. The empty unit makes the row skip the unit
    // suffix.
    add(TourStat(photos.toString(), "", labels.photos))
}

/**
 * Kennzahlen über die volle Breite, jede Kachel gleich breit und von der
 * vorigen durch eine senkrechte Hairline getrennt. Zeile 1 ist der Wert mit
 * Einheit, Zeile 2 das Label in [Muted].
 */
@Composable
internal fun TourStatsRow(stats: List<TourStat>, modifier: Modifier = Modifier) {
    // IntrinsicSize.Min gives the row the height of its tallest tile, so the fillMaxHeight
    // dividers match it instead of stretching to the parent's height. An empty list gives an empty
    // row.
    Row(
        modifier.fillMaxWidth().height(IntrinsicSize.Min),
        verticalAlignment = Alignment.Top,
    ) {
        stats.forEachIndexed { index, it ->
            // Trennlinie vor jeder Kachel außer der ersten; die erste beginnt bündig.
            if (index > 0) {
                Box(
                    Modifier
                        .width(1.dp)
                        .fillMaxHeight()
                        .background(Ink.copy(alpha = 0.10f)),
                )
            }
            // weight(1f) makes every tile equally wide regardless of its text. Only tiles after a
            // divider get a start gap, keeping the first tile flush.
            Column(
                Modifier
                    .weight(1f)
                    .padding(start = if (index > 0) 12.dp else 0.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Wert groß, Einheit klein und in Muted direkt dahinter (schmales
                // Leerzeichen). Tabellenziffern halten die Spalten ruhig.
                Text(
                    buildAnnotatedString {
                        append(it.value)
                        // Without a unit nothing is appended, so no trailing thin space appears.
                        if (it.unit.isNotEmpty()) {
                            withStyle(
                                SpanStyle(
                                    color = Muted, fontSize = MaterialTheme.typography.bodySmall.fontSize,
                                    fontWeight = FontWeight.Normal,
                                ),
                            ) { append("\u2009${it.unit}") }
                        }
                    },
                    color = Ink,
                    maxLines = 1,
                    style = MaterialTheme.typography.headlineSmall.copy(
                        fontWeight = FontWeight.Medium,
                        fontFeatureSettings = "tnum",
                    ),
                )
                // Label unter dem Wert, einzeilig und blass.
                Text(
                    it.label,
                    color = Muted.copy(alpha = 0.75f),
                    style = MaterialTheme.typography.labelMedium,
                    overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Beschreibung als mehrzeiliges Textfeld unter der Stat-Zeile, mit Hairline
 * darüber.
 */
@Composable
internal fun TourDescriptionRow(
    value: String,
    setValue: (String) -> Unit,
    placeholder: String,
) {
    // Remembered so the same requester survives recomposition.
    val descFocus = remember { FocusRequester() }
    Column(
        Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        HorizontalDivider(color = Ink.copy(alpha = 0.10f))
        EditRow(
            value = value,
            setValue = setValue,
            platzhalter = placeholder,
            stil = MaterialTheme.typography.bodyLarge,
            focus = descFocus,
            modifier = Modifier.padding(top = 4.dp),
            mehrzeilig = true,
        )
    }
}
