/*
 * Draws a swipeable onboarding intro. A HorizontalPager shows one StagePage for each Stage entry,
 * and a skip label plus a bottom column of dots and a next/start button sit on top of every page.
 * Each page stacks layers in order: contour-line terrain, then a stage-specific scene, then a
 * darkening gradient, then the stage's text. The route points are stored as fractions (0..1) of
 * the drawing area, so the Canvas route in RouteScene and the dp-positioned pins in PhotoPins line
 * up as long as both fill the same area. The button reads the pager's current page to decide
 * whether to advance or finish.
 */
package app.soldaria.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.Watch
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.soldaria.R
import kotlinx.coroutines.launch
import kotlin.math.cos
import kotlin.math.sin

// Route-geometri i normaliserad bildyta (0..1), delad av RouteScene och PhotoPins.
private val ROUTE_P0 = Offset(0.08f, 0.62f)
/**
 * The y values fall from P0 to P3, and Compose y grows downward, so the route climbs toward the
 * upper right.
 */
private val ROUTE_P1 = Offset(0.38f, 0.44f)
private val ROUTE_P2 = Offset(0.64f, 0.31f)
private val ROUTE_P3 = Offset(0.90f, 0.17f)

// Kontrollpunkter för segmenten P0→P1, P1→P2, P2→P3.
private val ROUTE_C = listOf(
    Offset(0.24f, 0.60f) to Offset(0.22f, 0.47f),
    Offset(0.52f, 0.41f) to Offset(0.50f, 0.31f),
    Offset(0.76f, 0.31f) to Offset(0.76f, 0.19f),
)

/**
 * Cubic Bézier in Bernstein form: it returns p0 at t = 0 and p3 at t = 1. At t = 0.5 the weights
 * are 0.125, 0.375, 0.375 and 0.125. For the last segment's x that gives 0.08 + 0.285 + 0.285 +
 * 0.1125 = 0.7625.
 */
private fun cubicAt(p0: Offset, c1: Offset, c2: Offset, p3: Offset, t: Float): Offset {
    val u = 1f - t
    val x = u * u * u * p0.x + 3 * u * u * t * c1.x + 3 * u * t * t * c2.x + t * t * t * p3.x
    val y = u * u * u * p0.y + 3 * u * u * t * c1.y + 3 * u * t * t * c2.y + t * t * t * p3.y
    return Offset(x, y)
}

/** Fotpunkter för fotopinnarna: P1, P2 och en punkt (t = 0.62) på sista segmentet. */
private val PIN_FEET = listOf(
    ROUTE_P1, ROUTE_P2, cubicAt(ROUTE_P2, ROUTE_C[2].first, ROUTE_C[2].second, ROUTE_P3, 0.62f),
)
/**
 * PhotoPins iterates this list and uses the same index into PIN_FEET and its rotation list, so
 * adding a photo also needs a foot and an angle.
 */
private val PIN_PHOTOS = listOf(
    R.drawable.onboarding_pin_track,
    R.drawable.onboarding_pin_beach,
    R.drawable.onboarding_pin_boat,
)
/**
 * Together the card height and thread length put the card's top edge 90 dp above its foot.
 */
private val PIN_CARD_W = 74.dp
private val PIN_CARD_H = 56.dp
private val PIN_THREAD = 34.dp

/**
 * Introbildspel: sidor drivna av en [HorizontalPager] (svep + synkade prickar).
 * Hoppa över-knappen och sista sidans startknapp anropar [onDone]; annars bläddrar knappen till nästa sida.
 */
@Composable
fun OnboardingScreen(onDone: () -> Unit) {
    // The order of the entries sets the page order.
    val stages = Stage.entries
    // The page count is supplied lazily, so the pager asks this lambda for the size.
    val pager = rememberPagerState { stages.size }
    val scope = rememberCoroutineScope()
    // Reading pager.currentPage here makes this composable recompose on page changes, which
    // updates the button's label and action.
    val last = pager.currentPage == stages.lastIndex

    // Child order is z-order: the pager is drawn first, so the skip label and bottom column
    // overlay it and receive taps first.
    Box(Modifier.fillMaxSize().background(Night), contentAlignment = Alignment.TopStart) {
        HorizontalPager(state = pager, modifier = Modifier.fillMaxSize()) { page ->
            StagePage(stages[page])
        }

        // Hoppa över — övre hörnet, nåbar på alla sidor.
        Text(
            stringResource(R.string.record_onboarding_skip),
            color = Ink,
            style = MaterialTheme.typography.labelLarge,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .statusBarsPadding()
                .padding(8.dp)
                .clip(RoundedCornerShape(999.dp))
                .clickable(onClick = onDone)
                .padding(horizontal = 12.dp, vertical = 8.dp),
        )

        // Bottenkolumn: prickar + Nästa/Kom igång, inne i safe-area.
        Column(
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                .navigationBarsPadding().padding(horizontal = 22.dp, vertical = 26.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The dots are passed the same currentPage as the button, so swiping and tapping stay
            // in sync.
            Dots(count = stages.size, current = pager.currentPage)
            Spacer(Modifier.height(18.dp))
            // On the last page this only calls onDone. On any other page, currentPage + 1 is at
            // most lastIndex. animateScrollToPage suspends, so it runs in the remembered coroutine
            // scope.
            PrimaryButton(
                { if (last) { onDone() } else { scope.launch { pager.animateScrollToPage(pager.currentPage + 1) } } },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(
                    stringResource(if (last) R.string.record_onboarding_start else R.string.record_onboarding_next),
                    color = LocalContentColor.current,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
    }
}

/** En introsida: full-yta-scenen (fjällkonturer + rutt/foton/kedja) + scen-avskalning + textblock. */
@Composable
private fun StagePage(stage: Stage) {
    // Children are drawn in order, so the terrain lies under the scene, the gradient under the
    // text.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        TerrainScene() // bakgrundsskiktet, i alla lägen
        when (stage) {
            Stage.RESULT -> {
                RouteScene()
                PhotoPins() // foton på kartplatserna, ingen karta
            }
            Stage.RECORD -> {
                RouteScene(recording = true)
                RecordingChip(Modifier.align(Alignment.TopStart).statusBarsPadding().padding(start = 22.dp, top = 12.dp))
            }
            Stage.WATCH -> {
                // On WATCH the route is only drawn faded so the chain in front of it reads
                // clearly.
                RouteScene(alpha = 0.35f)
                WatchChain()
            }
        }

        // Fördjupar den undre halvan så texten får läsbarhet mot scenen.
        Box(
            Modifier.fillMaxSize().background(
                brush = Brush.verticalGradient(
                    0.5f to Color.Transparent, 0.72f to Night.copy(alpha = 0.85f), 1f to Night,
                ),
            ),
        )

        // Sidtexten — titel + brödtext (och piller på WATCH-sidan); prickarna bor i bottenkolumnen.
        Column(
            Modifier.align(Alignment.BottomStart).navigationBarsPadding().padding(
                start = 22.dp, end = 22.dp, bottom = 128.dp,
            ),
        ) {
            // The 128 dp bottom padding on this column, plus the same navigation-bar inset, keeps
            // the text above the dots and button of OnboardingScreen's bottom column.
            Text(stringResource(stage.title), color = Ink, style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(10.dp))
            Text(stringResource(stage.text), color = Muted, style = MaterialTheme.typography.bodyMedium)
            if (stage == Stage.WATCH) {
                Spacer(Modifier.height(14.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The first pill gets the strong style and the second the muted one.
                    Pill("Polar", strong = true)
                    Pill(stringResource(R.string.record_onboarding_watch_soon), strong = false)
                }
            }
        }
    }
}

/** Lägger till de första [upTo] ruttsegmenten efter P0, skalade till bildytan [w] × [h]. */
private fun Path.routeTo(w: Float, h: Float, upTo: Int) {
    // This assumes the path has already been moved to P0, as RouteScene does. upTo must be in
    // 0..3, since k indexes the three-element lists. x and y are scaled separately by w and h, so
    // the route stretches with the area's aspect ratio.
    val points = listOf(ROUTE_P1, ROUTE_P2, ROUTE_P3)
    for (k in 0 until upTo) {
        val (c1, c2) = ROUTE_C[k]
        val end = points[k]
        cubicTo(w * c1.x, c1.y * h, c2.x * w, c2.y * h, w * end.x, h * end.y)
    }
}

/** Ruttspår: heldragen coral→sun-gradient och, under inspelning, en streckad fortsättning och ett huvud vid P2. */
@Composable
private fun RouteScene(recording: Boolean = false, alpha: Float = 1f) {
    // All points are scaled to the canvas size in pixels through the local p helper.
    Canvas(Modifier.fillMaxSize()) {
        val w = size.width; val h = size.height
        fun p(o: Offset) = Offset(o.x * w, o.y * h)
        val start = p(ROUTE_P0)
        // Under inspelning slutar den heldragna delen vid P2 (huvudet); annars hela rutten till P3.
        val done = Path(); done.moveTo(start.x, start.y)
        // Two segments end the solid line at P2, where the recording head is drawn; three draw the
        // whole route.
        done.routeTo(w, h, if (recording) 2 else 3)
        // The gradient always spans P0 to P3, so a route cut at P2 shows only the colours up to
        // that point.
        val routeBrush = Brush.linearGradient(listOf(Coral.copy(alpha = alpha), Sun.copy(alpha = alpha)), start, p(ROUTE_P3))
        // The wide 16 dp stroke at 22% alpha underneath acts as a glow behind the 5 dp line drawn
        // next.
        drawPath(done, brush = routeBrush, alpha = 0.22f, style = Stroke(width = 16.dp.toPx(), cap = StrokeCap.Round))
        drawPath(done, brush = routeBrush, style = Stroke(width = 5.dp.toPx(), cap = StrokeCap.Round))

        if (recording) {
            // Den återstående fortsättningen P2→P3, streckad.
            val rem = Path(); val p2 = p(ROUTE_P2)
            rem.moveTo(p2.x, p2.y)
            // This reuses the third segment's control points, so the dashed part follows the same
            // curve the solid route takes in the non-recording case.
            val (c1, c2) = ROUTE_C[2]; rem.cubicTo(c1.x * w, c1.y * h, c2.x * w, c2.y * h, p(ROUTE_P3).x, p(ROUTE_P3).y)
            // Dash intervals of 2 dp on and 12 dp off, with round caps, render as a row of dots.
            drawPath(
                rem, color = Ink.copy(alpha = 0.35f),
                style = Stroke(
                    width = 3.dp.toPx(), cap = StrokeCap.Round,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(2.dp.toPx(), 12.dp.toPx())),
                ),
            )
        }
        // Startprick (alltid) + inspelningshuvud med halo.
        drawCircle(Coral.copy(alpha = 0.2f * alpha), 15.dp.toPx(), start)
        // The start dot and its halo are scaled by alpha, so they fade along with the route on
        // WATCH.
        drawCircle(Coral.copy(alpha = alpha), 7.dp.toPx(), start)
        if (recording) {
            val head = p(ROUTE_P2)
            // The head circles ignore alpha. StagePage only passes recording = true with the
            // default alpha of 1.
            drawCircle(Ink.copy(alpha = 0.10f), 30.dp.toPx(), head)
            drawCircle(Ink.copy(alpha = 0.22f), 17.dp.toPx(), head)
            drawCircle(Ink, 8.dp.toPx(), head)
        }
    }
}

/** Tre foton som stick-pins på sina platser längs rutten ([PIN_FEET]); positioner i andelar av ytan. */
@Composable
private fun PhotoPins() {
    // BoxWithConstraints supplies the size in dp, so the fractional feet become dp offsets. This
    // matches RouteScene only when both fill the same area.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val w = maxWidth
        val h = maxHeight
        PIN_PHOTOS.forEachIndexed { i, photo ->
            val foot = PIN_FEET[i]
            // Trådens nedre ankare ligger vid foten; kortet centreras ovanför det.
            val stemX = w * foot.x
            val stemTop = h * foot.y
            val left = stemX - PIN_CARD_W / 2
            val top = stemTop - (PIN_THREAD + PIN_CARD_H)
            // Tunn "stiftstam" från kortets nederkant ner till foten.
            Box(
                Modifier.offset(stemX, top + PIN_CARD_H)
                    .width(1.dp).height(PIN_THREAD).background(Ink.copy(alpha = 0.55f)),
            )
            // Fotot — lätt lutat, en sticker på kartplatsen.
            Box(
                Modifier.offset(left, top).size(PIN_CARD_W, PIN_CARD_H)
                    .rotate(listOf(-5f, 4f, -3f)[i])
                    .shadow(14.dp, RoundedCornerShape(6.dp))
                    .background(NightSurface, RoundedCornerShape(6.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // At 92% of the card, the image leaves a thin NightSurface border around the
                // photo.
                Image(
                    painterResource(photo), contentDescription = null,
                    modifier = Modifier.fillMaxSize(0.92f), contentScale = ContentScale.Crop,
                )
            }
            // Prick vid foten.
            Box(
                Modifier.offset(stemX - 3.dp, stemTop - 3.dp)
                    .size(6.dp)
                    .background(if (i == PIN_FEET.lastIndex) Sun else Coral, CircleShape),
            )
        }
    }
}

/** Terräng i bakgrunden: knottiga höjdkurvor + ett svagt solsken i övre hörnet. */
@Composable
private fun TerrainScene() {
    Canvas(Modifier.fillMaxSize()) {
        val w = size.width; val h = size.height
        // The radial glow is centred at 88% of the width and 10% of the height, with a radius of
        // 0.95 of the width.
        drawRect(Brush.radialGradient(listOf(Sun.copy(alpha = 0.11f), Color.Transparent), Offset(w * 0.88f, h * 0.10f), w * 0.95f))
        // Tre fjäll: centrum (x som andel av bredden, y som andel av höjden) + radie som andel av bredden.
        val hills = listOf(Triple(0.20f, 0.40f, 0.26f), Triple(0.74f, 0.26f, 0.32f), Triple(0.52f, 0.86f, 0.42f))
        // Each hill contributes a set of concentric wobbly rings.
        hills.forEachIndexed { hi, (cx, cy, r) ->
            for (i in 0 until 5) { // fem ringar, allt svagare utåt
                // For r = 0.26: ring 0 has radius 0.078 w and ring 4 has 1.06 × 0.26 = 0.2756 w.
                // Alpha falls from 0.075 to 0.043 outward.
                val radius = w * r * (0.30f + i * 0.19f)
                // The phase differs by hill and by ring, so neighbouring rings do not wobble in
                // lockstep.
                val path = hillRing(Offset(w * cx, h * cy), radius, phase = hi * 1.7f + i * 0.5f)
                drawPath(
                    path, Ink.copy(alpha = 0.075f - i * 0.008f), style = Stroke(width = 1.dp.toPx()),
                )
            }
        }
    }
}

/** En knottig sluten kontur (3-faldig + lätt 5-faldig vågning), vertikalt tillplattad. */
private fun hillRing(center: Offset, radius: Float, phase: Float): Path {
    // 72 samples around the circle, one every 5 degrees.
    val k = Path(); val n = 72
    // i runs to n inclusive, and i % n maps the last sample back to t = 0, so the outline ends
    // exactly at its start before close.
    for (i in 0..n) {
        val t = (i % n) * (2 * Math.PI / n)
        // The two sine terms keep the radius factor within 1 ± 0.16, that is 0.84 to 1.16.
        val wob = 1f + 0.11f * sin(3 * t + phase).toFloat() + 0.05f * sin(5 * t - phase).toFloat()
        val rr = radius * wob
        // y uses the same wobbled radius flattened to 72%, so every ring is wider than it is tall.
        val x = center.x + rr * cos(t).toFloat(); val y = center.y + 0.72f * radius * wob * sin(t).toFloat()
        if (i == 0) k.moveTo(x, y) else k.lineTo(x, y)
    }
    k.close(); return k
}

/** Kedjan klocka → Soldaria → foton: tre runda noder förbundna av trådar. */
@Composable
private fun WatchChain() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Row(
            verticalAlignment = Alignment.Top,
        ) {
            ChainLink(stringResource(R.string.record_onboarding_watch_chain_watch)) {
                Icon(Icons.Outlined.Watch, contentDescription = null, tint = Ink, modifier = Modifier.size(26.dp))
            }
            Thread() // tunn linje mellan länkarna
            ChainLink("Soldaria", strong = true) {
                Text("M", color = Ink, style = MaterialTheme.typography.titleMedium)
            }
            Thread()
            ChainLink(stringResource(R.string.record_onboarding_watch_chain_photos)) {
                Icon(Icons.Outlined.PhotoCamera, contentDescription = null, tint = Ink, modifier = Modifier.size(26.dp))
            }
        }
    }
}

private val NODE = 56.dp

@Composable
private fun ChainLink(label: String, strong: Boolean = false, content: @Composable () -> Unit) {
    // The fixed 96 dp width keeps each node centred over its label whatever the label's length, so
    // the threads meet the nodes evenly.
    Column(Modifier.width(96.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            Modifier.size(NODE).clip(CircleShape)
                .background(if (strong) NightSurface else Night.copy(alpha = 0.72f)),
            contentAlignment = Alignment.Center,
        ) { content() }
        Spacer(Modifier.height(12.dp))
        Text(label, color = Muted, style = MaterialTheme.typography.labelSmall, textAlign = TextAlign.Center)
    }
}

@Composable
private fun Thread() {
    // The Row aligns its children to the top, so a top padding of NODE / 2 (28 dp) puts this line
    // at the nodes' vertical centre.
    Box(Modifier.padding(top = NODE / 2).width(20.dp).height(1.5.dp).background(Ink.copy(alpha = 0.28f)))
}

/**
 * The 999 dp corner radius on the chip, the pills and the dots is larger than their height, so
 * they render as full capsules.
 */
@Composable
private fun RecordingChip(modifier: Modifier = Modifier) {
    Row(
        modifier
            .clip(RoundedCornerShape(999.dp))
            .background(Night.copy(alpha = 0.55f))
            .padding(horizontal = 12.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        RecordDot(recording = true, color = Danger)
        Text(stringResource(R.string.record_recording_active), color = Ink, style = MaterialTheme.typography.labelMedium)
    }
}

/**
 * strong raises both the text colour and the background opacity.
 */
@Composable
private fun Pill(text: String, strong: Boolean) {
    Text(
        text,
        style = MaterialTheme.typography.labelMedium,
        color = if (strong) Ink else Muted,
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(if (strong) Night.copy(alpha = 0.5f) else Night.copy(alpha = 0.35f))
            .padding(horizontal = 13.dp, vertical = 6.dp),
    )
}

/** Bred sun-rundad pill för aktiv sida (20 dp bred) + smala ljusa punkter — synkas med den svepbara sidan. */
@Composable
private fun Dots(count: Int, current: Int) {
    // The active dot widens to 20 dp while the others stay 6 dp circles. If current is outside 0
    // until count, no dot is active.
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        repeat(count) { i ->
            val active = i == current
            Box(
                Modifier.height(6.dp).width(if (active) 20.dp else 6.dp)
                    .clip(RoundedCornerShape(999.dp))
                    .background(if (active) Sun else Color(0x40F2EDE3)),
            )
        }
    }
}
