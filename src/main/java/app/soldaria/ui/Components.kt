/*
 * Shared Compose pieces for the recording screens: a styled input field, buttons, a video surface,
 * a route sketch, an inline editable row and a record symbol. VideoSurface wraps an Android
 * VideoView. The view's listeners write into remembered flags, and those flags decide when the
 * still image and the spinner or error text give way to the picture. RouteSketch first waits for
 * its own measured size. It then projects the track and photo marks into that size and uses the
 * same geometry both to draw and to hit-test taps on marks. EditRow ties a click on the row to a
 * FocusRequester owned by the caller, and it shows a check or a pen depending on focus.
 */
package app.soldaria.ui

import android.media.MediaPlayer
import android.net.Uri
import android.widget.MediaController
import android.widget.VideoView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import app.soldaria.R
import app.soldaria.recording.PhotoMark
import app.soldaria.recording.Projection
import app.soldaria.recording.ScreenPoint
import app.soldaria.recording.TrackPoint
import app.soldaria.recording.clusterPhotos
import app.soldaria.recording.snapToLine
import coil.compose.AsyncImage
import kotlin.math.hypot

/** Pille als Standardform für Knöpfe und Hinweise. */
val Pill = RoundedCornerShape(50)

/**
 * Feldfarben im soldaria-Stil: dunkler Grund, helle Schrift ([Ink]), Goldkante
 * und Goldcursor bei Fokus, Rot bei Fehler.
 */
@Composable
fun brandInputColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Ink,
    unfocusedTextColor = Ink,
    disabledTextColor = Ink.copy(alpha = 0.38f),
    errorTextColor = Ink,
    focusedContainerColor = Night,
    unfocusedContainerColor = Night,
    disabledContainerColor = Night.copy(alpha = 0.6f),
    errorContainerColor = Night,
    cursorColor = Sun,
    focusedBorderColor = Sun,
    unfocusedBorderColor = Color(0xFF3C4650),
    disabledBorderColor = Color(0xFF3C4650).copy(alpha = 0.4f),
    errorBorderColor = Danger,
    focusedLabelColor = Sun,
    unfocusedLabelColor = Muted,
    disabledLabelColor = Muted.copy(alpha = 0.5f),
    errorLabelColor = Danger,
    focusedPlaceholderColor = Muted,
    unfocusedPlaceholderColor = Muted,
)

/**
 * Eingabefeld im soldaria-Stil: ein OutlinedTextField mit kleiner Rundung und
 * [brandInputColors].
 */
@Composable
fun BrandField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: @Composable (() -> Unit)? = null,
    placeholder: @Composable (() -> Unit)? = null,
    enabled: Boolean = true,
    singleLine: Boolean = false,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    textStyle: TextStyle = MaterialTheme.typography.bodyLarge.copy(color = Ink),
    minLines: Int = 1,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
) {
    // Every caller argument is passed straight through; only the shape and the colors are fixed
    // here, so callers cannot swap in other field colors.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        enabled = enabled,
        textStyle = textStyle,
        label = label,
        placeholder = placeholder,
        visualTransformation = visualTransformation,
        keyboardOptions = keyboardOptions,
        singleLine = singleLine,
        minLines = minLines,
        maxLines = maxLines,
        shape = MaterialTheme.shapes.small,
        colors = brandInputColors(),
    )
}

/**
 * Hauptknopf als Pille mit Verlauf. Der Inhalt steht zentriert in einer Zeile;
 * deaktiviert bekommt der Knopf eine eigene Fläche und Inhaltsfarbe.
 */
@Composable
fun PrimaryButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    inhalt: @Composable () -> Unit,
) {
    // Passing an explicit source together with ripple(color = Ink) gives an Ink-tinted ripple
    // instead of the theme default.
    val interaction = remember { MutableInteractionSource() }
    // The height is fixed at 52 dp while the width comes from the caller's modifier. clip(Pill)
    // comes before background and clickable, so the ripple is cut to the pill shape as well.
    Box(
        modifier = modifier
            .height(52.dp)
            .clip(Pill)
            .then(
                if (enabled) Modifier.background(PrimaryGradient, Pill)
                else Modifier.background(ButtonDisabled, Pill),
            )
            .clickable(
                interactionSource = interaction,
                indication = ripple(color = Ink),
                enabled = enabled,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Text and icons inside inhalt take OnCta or OnButtonDisabled from here without tinting
        // themselves, and this switches with enabled together with the background.
        CompositionLocalProvider(
            LocalContentColor provides if (enabled) OnCta else OnButtonDisabled,
        ) {
            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // inhalt is a plain composable lambda, not a RowScope extension, so its children
                // are laid out side by side and centred but cannot use Row-only modifiers such as
                // weight.
                inhalt()
            }
        }
    }
}

/** Runder Symbolknopf auf halbdurchsichtigem Grund. */
@Composable
fun RoundButton(
    symbol: ImageVector,
    description: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    background: Color = Night.copy(alpha = 0.54f),
) {
    // clip precedes background and clickable, so both the tint and the touch feedback follow the
    // 40 dp circle.
    Box(
        modifier = modifier
            .size(40.dp)
            .clip(CircleShape)
            .background(background)
            .clickable(
                onClickLabel = description,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // description serves both as the click label and as the icon's content description, so
        // accessibility services announce the button by it.
        Icon(
            imageVector = symbol,
            contentDescription = description,
            modifier = Modifier.size(20.dp),
            tint = Ink,
        )
    }
}

/** Spielsymbol als Kennzeichen für Videos. */
@Composable
fun VideoBadge(modifier: Modifier = Modifier) {
    // Only an overlay: it has no click handling, and the caller places it through modifier, for
    // example over a thumbnail.
    Box(
        modifier = modifier
            .size(26.dp)
            .clip(CircleShape)
            .background(Night.copy(alpha = 0.65f)),
        contentAlignment = Alignment.Center,
    ) {
        // Unlike the decorative pen in EditRow, this icon carries a text, so the badge is
        // announced.
        Icon(
            imageVector = Icons.Default.PlayArrow,
            contentDescription = stringResource(R.string.record_components_video),
            modifier = Modifier.size(16.dp),
            tint = Ink,
        )
    }
}

/**
 * Videofläche auf Basis von [VideoView] mit [MediaController].
 *
 * Bis das erste Bild gerendert ist, liegen das Standbild und eine
 * Ladeanzeige (bzw. ein Fehlerhinweis) über der Fläche.
 */
@Composable
fun VideoSurface(
    source: Uri,
    modifier: Modifier = Modifier,
    kopfzeilen: Map<String, String> = emptyMap(),
    standbild: Any? = null,
) {
    // Not keyed, so the player's listeners, set once in factory, write to the state shown here;
    // update resets both for a new address.
    var running by remember { mutableStateOf(false) }
    // running stays false after an error, so the overlay below keeps the still image visible and
    // shows the error text in place of the spinner.
    var error by remember { mutableStateOf(false) }
    // Remembers the address and headers last handed to the view, so that a recomposition with the
    // same values never calls setVideoURI again and restarts playback.
    var placed by remember { mutableStateOf<Pair<Uri, Map<String, String>>?>(null) }

    // The player fills this box, and the overlays are stacked centred on top of it.
    Box(modifier, contentAlignment = Alignment.Center) {
        // factory builds the view once, update runs after it and on every recomposition, and
        // onRelease stops playback when the view leaves the composition.
        AndroidView(
            factory = { ctx ->
                VideoView(ctx).apply {
                    // Steuerleiste zum Abspielen und Spulen.
                    setMediaController(MediaController(ctx).also { it.setAnchorView(this) })
                    // Playback starts as soon as the media is prepared, without a tap. With
                    // looping off, the video stops at its end and can be restarted from the
                    // controller.
                    setOnPreparedListener { player ->
                        player.isLooping = false
                        // start() belongs to the VideoView receiver of apply, not to the
                        // MediaPlayer passed in.
                        start()
                    }
                    // Only the first rendered frame matters here; buffering and other info events
                    // leave running unchanged.
                    setOnInfoListener { _, was, _ ->
                        if (was == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) running = true
                        // false reports the info event as not handled.
                        false
                    }
                    // Any error code sets the flag, whatever its kind.
                    setOnErrorListener { _, _, _ ->
                        error = true
                        // Returning true marks the error as handled, so VideoView shows no error
                        // dialog of its own.
                        true
                    }
                }
            },
            update = { fläche ->
                // Quelle nur neu setzen, wenn sich Adresse oder Kopfzeilen ändern.
                val now = source to kopfzeilen
                if (placed != now) {
                    // The pair is compared by equality: Uri equality and map contents. A new map
                    // object with the same entries therefore does not reload the video.
                    placed = now
                    // Both flags are reset before the new source is set. Example: after clip A is
                    // running, switching to clip B brings back the still image and spinner until
                    // B's first frame is rendered.
                    running = false
                    error = false
                    // setVideoURI only triggers preparation; playback begins later in the prepared
                    // listener set in factory.
                    fläche.setVideoURI(source, kopfzeilen)
                }
            },
            onRelease = { fläche -> fläche.stopPlayback() },
            modifier = Modifier.fillMaxSize(),
        )
        // The overlay is shown until the info listener reports rendering, even when the video is
        // already prepared.
        if (!running) {
            // Das Standbild weicht erst, wenn das Video wirklich gerendert wird.
            if (standbild != null) {
                // The still image lies above the video view; ContentScale.Fit keeps its whole
                // frame visible without cropping.
                AsyncImage(
                    model = standbild,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
            }
            // An error replaces the spinner, but any still image stays underneath the message.
            if (error) {
                Text(
                    text = stringResource(R.string.record_components_video_failed),
                    color = Ink,
                    style = MaterialTheme.typography.labelLarge,
                    modifier = Modifier
                        .clip(Pill)
                        .background(Night.copy(alpha = 0.7f))
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                )
            } else {
                CircularProgressIndicator(
                    color = Ink, strokeWidth = 2.dp, modifier = Modifier.size(30.dp),
                )
            }
        }
    }
}

/**
 * Skizze der Spur mit Fotomarken. Ist die Strecke [abgeschlossen], werden
 * Start und Ziel markiert, sonst nur der aktuelle Endpunkt. Ohne Punkte
 * erscheint ein Ortungshinweis, bei abgeschlossener Strecke gar nichts.
 */
@Composable
fun RouteSketch(
    track: List<TrackPoint>,
    modifier: Modifier = Modifier,
    abgeschlossen: Boolean = false,
    media: List<PhotoMark> = emptyList(),
    beiFotoklick: ((String) -> Unit)? = null,
) {
    // An empty track never reaches the projection or the Canvas, so the code below always has at
    // least one point.
    if (track.isEmpty()) {
        // Abgeschlossen und ohne Spur: nichts zeigen; sonst auf die Ortung warten.
        if (abgeschlossen) return
        Box(modifier = modifier, contentAlignment = Alignment.Center) {
            // While recording with no fix yet, only this hint is shown, with no outline or line.
            Text(
                stringResource(R.string.record_components_locating),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        return
    }
    // The stroke width stays in dp and is converted to pixels inside the draw scope.
    val dicke = 3.dp
    val density = LocalDensity.current
    // einzug is passed to Projection.from together with the measured size, in pixels.
    val einzug = with(density) { 14.dp.toPx() }
    // kreuzAbstand is the pixel distance handed to clusterPhotos.
    val kreuzAbstand = with(density) { 13.dp.toPx() }
    // Tippradius um eine Fotomarke.
    val griffBreite = with(density) { 22.dp.toPx() }
    // Starts at zero until the first layout reports the Canvas size. As a remember key, the new
    // size forces the geometry to be computed again.
    var flaeche by remember { mutableStateOf(IntSize.Zero) }

    // Projektion und Fotogruppierung nur neu berechnen, wenn sich Fläche,
    // Spur oder Medien ändern.
    val geometrie = remember(flaeche, track, media) {
        // When Projection.from yields null, the geometry is null: the Canvas draws nothing and
        // taps find no mark.
        val p = Projection.from(track, flaeche.width.toFloat(), flaeche.height.toFloat(), einzug) ?: return@remember null
        // bild has one screen point per track point in the same order, so its first and last
        // entries are the route's start and end.
        val bild = track.map { p.project(it) }
        // Jedes Medium wird an die Linie geheftet; nahe Marken werden zusammengefasst.
        val marken = clusterPhotos(
            media.map { it.id to snapToLine(p.project(TrackPoint(it.lng, it.lat)), bild) },
            kreuzAbstand,
        )
        // Line and clustered marks are kept together, so drawing and tap handling read the same
        // pixel positions.
        Skizzengeometrie(bild, marken)
    }

    // onSizeChanged sits before the optional tap handler, so the size is recorded whether or not
    // the sketch is tappable.
    Canvas(
        modifier = modifier.onSizeChanged { flaeche = it }.then(
            // Nur tippbar, wenn es Medien und einen Klick-Handler gibt.
            if (beiFotoklick != null && media.isNotEmpty()) {
                // Keying on geometrie restarts the gesture handler when the geometry changes;
                // without the key, taps would be tested against the marks from the first
                // composition.
                Modifier.pointerInput(geometrie) {
                    // The nearest mark is chosen first and only then checked against the radius.
                    // Example: marks 10 px and 30 px away with a 66 px radius hit the first; if
                    // the nearest is 80 px away, nothing fires and no farther mark is tried.
                    detectTapGestures { tipp ->
                        // Die nächste Marke, aber nur innerhalb des Tippradius.
                        geometrie?.media
                            ?.minByOrNull { hypot(it.point.x - tipp.x, it.point.y - tipp.y) }
                            ?.takeIf { hypot(it.point.x - tipp.x, it.point.y - tipp.y) <= griffBreite }
                            ?.let { beiFotoklick.invoke(it.id) }
                    }
                }
            } else {
                Modifier
            },
        ),
    ) {
        // A null geometry, such as one from a projection that yielded nothing, leaves the Canvas
        // empty.
        val g = geometrie ?: return@Canvas
        val bild = g.line
        // A single point draws no line, only its end marker.
        if (bild.size >= 2) {
            val linie = Path().apply {
                moveTo(bild.first().x, bild.first().y)
                bild.drop(1).forEach { p -> lineTo(p.x, p.y) }
            }
            // Round caps and joins keep sharp turns and the two ends of the route from showing
            // square corners.
            drawPath(
                linie,
                Sun,
                style = Stroke(width = dicke.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
            )
        }
        // Fotomarken.
        for (m in g.media) {
            // Photo marks are drawn before the start and end markers, so those sit on top where
            // they overlap. A 3.2 dp dark disc under a 2.4 dp Ink dot leaves a 0.8 dp dark rim.
            drawMark(m.point, 3.2.dp.toPx()) { c -> drawCircle(Ink, 2.4.dp.toPx(), c) }
        }
        // Abgeschlossen: Start gefüllt in Gold, Ziel als Ring; sonst nur der Endpunkt.
        val hoch = 5.2.dp
        // A 5.2 dp dark disc under a 4.2 dp marker leaves a 1 dp dark rim around each end.
        val punktRadius = 4.2.dp
        if (abgeschlossen) {
            // With a single track point, first and last are the same point, so the ring of the end
            // is drawn over the gold start.
            drawMark(bild.first(), hoch.toPx()) { c -> drawCircle(Sun, punktRadius.toPx(), c) }
            // The ring has a 1.8 dp stroke, so the dark disc shows through its middle.
            drawMark(bild.last(), hoch.toPx()) { c -> drawCircle(Ink, punktRadius.toPx(), c, style = Stroke(width = 1.8.dp.toPx())) }
        } else {
            // While recording, only the current end point is marked and the start stays unmarked.
            drawMark(bild.last(), hoch.toPx()) { c -> drawCircle(Ink, punktRadius.toPx(), c) }
        }
    }
}

/** Dunkler Kreis als Untergrund, darauf die eigentliche Markierung. */
private fun DrawScope.drawMark(at: ScreenPoint, outer: Float, draw: DrawScope.(Offset) -> Unit) {
    // Draws a dark disc of radius outer first, then calls draw with the same centre, so the mark
    // always sits on the disc.
    val c = Offset(at.x, at.y)
    drawCircle(Night, outer, c)
    draw(c)
}

/** Abschnittsüberschrift in gedämpfter Farbe. */
@Composable
fun SectionTitle(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        modifier = modifier,
        color = Muted,
        style = MaterialTheme.typography.titleSmall,
    )
}

/**
 * Text, der sich direkt in der Zeile bearbeiten lässt: Ein Tippen auf die
 * Zeile fokussiert das Feld, während der Bearbeitung erscheint ein Haken zum
 * Abschließen, sonst ein Stiftsymbol.
 *
 * Einzeilig schließt Enter die Eingabe ab; mehrzeilig bleibt Enter ein Umbruch.
 */
@Composable
fun EditRow(
    value: String,
    setValue: (String) -> Unit,
    platzhalter: String,
    stil: TextStyle,
    focus: FocusRequester,
    modifier: Modifier = Modifier,
    color: Color = Ink,
    mehrzeilig: Boolean = false,
    textAlignment: Alignment.Vertical = Alignment.CenterVertically,
) {
    // Clearing focus ends editing: onFocusChanged then sets editierend to false, which swaps the
    // check for the pen.
    val abnehmen = LocalFocusManager.current
    // Set only from onFocusChanged, so it always follows the field's real focus state.
    var editierend by remember { mutableStateOf(false) }
    // Bearbeitung beenden.
    fun ablegen() = abnehmen.clearFocus()

    // The whole row, at least 48 dp high, is the tap target; it shows no indication and only
    // requests the caller's FocusRequester.
    Row(
        modifier = modifier.fillMaxWidth().heightIn(min = 48.dp).clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
            onClickLabel = stringResource(R.string.record_components_edit),
            onClick = { focus.requestFocus() },
        ),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = textAlignment,
    ) {
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // The placeholder lies in the same TopStart box under the field and shows only while
            // value is empty.
            if (value.isEmpty()) {
                Text(
                    text = platzhalter,
                    style = stil,
                    color = color.copy(alpha = 0.45f),
                    maxLines = 2,
                )
            }
            // Example of the wrapped setter: pasting "a\nb" into a single-line row passes "a b" to
            // setValue, while a multi-line row keeps the break.
            BasicTextField(
                value = value,
                onValueChange = setValue.let { setzen ->
                    // Einzeilig bleibt einzeilig: Zeilenumbrüche, etwa beim
                    // Einfügen, werden zu Leerzeichen.
                    { neu -> setzen(if (mehrzeilig) neu else neu.replace("\n", " ")) }
                },
                textStyle = stil.copy(color = color),
                keyboardOptions = KeyboardOptions(
                    imeAction = if (mehrzeilig) ImeAction.Default else ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = { ablegen() }),
                cursorBrush = SolidColor(Sun),
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(focus)
                    .onFocusChanged { editierend = it.isFocused },
            )
        }
        // The check shows only while focused; tapping it clears focus, which hides it again.
        if (editierend) {
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .clickable(
                        onClickLabel = stringResource(R.string.record_components_done),
                        onClick = { ablegen() },
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Default.Check,
                    contentDescription = stringResource(R.string.record_components_done),
                    tint = Sun,
                    modifier = Modifier.size(22.dp),
                )
            }
        } else {
            // Shown while the row is not focused, as a hint that tapping the row starts editing.
            Icon(
                imageVector = Icons.Default.Edit,
                contentDescription = null, // dekorativ
                tint = color.copy(alpha = 0.5f),
                modifier = Modifier.size(17.dp),
            )
        }
    }
}

/** Aufnahmesymbol: Ring mit Punkt; während der Aufnahme wird der Punkt rot. */
@Composable
fun RecordDot(
    modifier: Modifier = Modifier,
    recording: Boolean = false,
    color: Color = LocalContentColor.current,
) {
    // A fixed 22 dp box holding two layers: a ring and a centred dot.
    Box(modifier.size(22.dp), contentAlignment = Alignment.Center) {
        // The ring is drawn as a 1.8 dp circle border in color and fills the box.
        Box(Modifier.fillMaxSize().border(1.8.dp, color, CircleShape))
        // The 9 dp dot takes Danger while recording; otherwise it has the same color as the ring.
        Box(Modifier.size(9.dp).clip(CircleShape).background(if (recording) Danger else color))
    }
}
