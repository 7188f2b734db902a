/*
 * Full-screen camera that captures photos or videos with CameraX into the running tour's media
 * folder. An effect keyed on mode, lens and aspect rebinds the provider with a preview and exactly
 * one capture use case. A SideEffect pushes flash mode and target rotation to the live use cases
 * on each recomposition, so these changes need no rebind. The shutter takes a photo, stops a
 * running video or starts one. A finished capture is handed to PhotoSaveCallback or
 * registerAndCopyVideo, and the screen then leaves once through the fertig flag. The grid and the
 * level are drawn on a canvas sized to the same frame as the preview.
 */
package app.soldaria.camera

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.util.Log
import android.view.Surface
import androidx.camera.core.AspectRatio
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.lifecycle.awaitInstance
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FlashAuto
import androidx.compose.material.icons.filled.FlashOff
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.soldaria.R
import app.soldaria.SoldariaApp
import app.soldaria.recording.ActiveRecording
import app.soldaria.recording.RecordingState
import app.soldaria.ui.Danger
import app.soldaria.ui.Ink
import app.soldaria.ui.LocalFormats
import app.soldaria.ui.Night
import app.soldaria.ui.RoundButton
import app.soldaria.ui.Sun
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/** Zoomstufen, die angeboten werden, soweit die Kamera sie kann. */
private val ZOOM_STUFEN = listOf(0.5f, 1f, 2f, 5f)

/**
 * Aufnahme-Kamera während einer Tour: Vorschau, Foto mit Blitz, Format, Raster und Wasserwaage,
 * oder Video. Fotos und Videos landen im Medienordner der laufenden Tour.
 */
@Composable
fun CameraScreen(onBack: () -> Unit, video: Boolean) {
    val context = LocalContext.current
    val app = context.applicationContext as SoldariaApp
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val recording by RecordingState.current.collectAsState()
    // Saved across recreation; the video parameter only sets the initial mode.
    var mode by rememberSaveable { mutableStateOf(if (video) CaptureMode.VIDEO else CaptureMode.PHOTO) }
    val forVideo = mode == CaptureMode.VIDEO
    // STANDARD is used until the settings flow emits; PhotoAspectCollector writes each value into
    // this produceState scope.
    val photoAspect by produceState(PhotoAspect.STANDARD) { app.settings.cameraAspect.collect(PhotoAspectCollector(this)) }
    val showGrid = app.settings.cameraGrid.collectAsState(false)
    val showLevel = app.settings.cameraLevel.collectAsState(false)
    // Video and photo can use different frames: the aspect depends on both the mode and the stored
    // photo aspect.
    val aspect = captureAspect(forVideo, photoAspect)
    var blitz by rememberSaveable { mutableStateOf(BlitzModus.AUS) }
    var front by rememberSaveable { mutableStateOf(false) }
    var more by remember { mutableStateOf(false) }
    var zoom by remember { mutableStateOf(1f) }
    var camera by remember { mutableStateOf<Camera?>(null) }
    var imageCapture by remember { mutableStateOf<ImageCapture?>(null) }
    var videoCapture by remember { mutableStateOf<VideoCapture<Recorder>?>(null) }
    var aufnahme by remember { mutableStateOf<Recording?>(null) }
    // True while a photo is being written. It disables the shutter and dims its inner circle, and
    // is handed to PhotoSaveCallback.
    val speichert = remember { mutableStateOf(false) }
    // Written by OrientationListener and read by both use cases, at build time and in the
    // SideEffect.
    val rotation = remember { mutableIntStateOf(Surface.ROTATION_0) }
    // Gravity is sampled only while the level is switched on and the mode is photo; otherwise no
    // listener is registered.
    val gravity by rememberGravity(showLevel.value && !forVideo)
    // Zurück höchstens einmal, auch wenn es aus einem Hintergrund-Thread gemeldet wird.
    var fertig by remember { mutableStateOf(false) }
    // onBack runs from the composition's coroutine whichever thread set fertig, and at most once,
    // because fertig never returns to false.
    LaunchedEffect(fertig) { if (fertig) onBack() }
    val backOnce = { fertig = true }
    // Remembered so every rebind attaches the new preview to the same view.
    val previewView = remember { PreviewView(context).apply { scaleType = PreviewView.ScaleType.FILL_CENTER } }

    // The orientation listener is enabled for as long as this screen is composed, and
    // ListenerDisposer handles it on dispose.
    DisposableEffect(Unit) {
        val listener = OrientationListener(context, rotation)
        listener.enable()
        ListenerDisposer(listener)
    }
    // Ein laufendes Video wird beim Verlassen beendet und so noch abgelegt.
    DisposableEffect(Unit) { onDispose { aufnahme?.stop() } }
    // A change of any key cancels the running block and binds again. Failures are only logged, so
    // the rest of the screen keeps working.
    LaunchedEffect(forVideo, front, aspect) {
        // Ohne Kamera (Emulator, Test) bleibt die Vorschau schwarz; Zurück geht weiter.
        runCatching {
            val provider = ProcessCameraProvider.awaitInstance(context)
            val selector = if (front) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
            val info = provider.getCameraInfo(selector)
            // The stabilisation choice depends on the mode and on what the preview and the
            // recorder each report as supported.
            val stabilisierung = chooseStabilization(
                forVideo,
                Preview.getPreviewCapabilities(info).isStabilizationSupported,
                Recorder.getVideoCapabilities(info).isStabilizationSupported,
            )
            // The WIDE aspect asks for 16:9, and every other aspect for 4:3, both with automatic
            // fallback. Preview and photo share this selector, so their frames match.
            val format = ResolutionSelector.Builder().setAspectRatioStrategy(
                if (aspect == PhotoAspect.WIDE) AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY
                else AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY,
            ).build()
            val preview = Preview.Builder().setResolutionSelector(format)
                .setPreviewStabilizationEnabled(stabilisierung == Stabilization.PREVIEW).build()
            preview.surfaceProvider = previewView.surfaceProvider
            // After these two assignments exactly one of imageCapture and videoCapture is
            // non-null, which the imageCapture ?: videoCapture!! in the bind below depends on.
            imageCapture = if (forVideo) null else ImageCapture.Builder().setResolutionSelector(format)
                .setFlashMode(blitz.ausCameraX).setTargetRotation(rotation.intValue).build()
            // Video is always 16:9, whatever photo aspect is stored.
            videoCapture = if (!forVideo) null else VideoCapture.Builder(Recorder.Builder().setAspectRatio(AspectRatio.RATIO_16_9).build())
                .setVideoStabilizationEnabled(stabilisierung == Stabilization.VIDEO_ONLY)
                .setTargetRotation(rotation.intValue).build()
            // Unbinding first releases the previous use cases before the new set is bound.
            provider.unbindAll()
            // Reset with every rebind, so the highlighted zoom chip matches the freshly bound
            // camera.
            zoom = 1f
            camera = provider.bindToLifecycle(lifecycleOwner, selector, preview, imageCapture ?: videoCapture!!)
        }.onFailure { Log.w("SoldariaKamera", "Kamera nicht verfügbar", it) }
    }
    // Runs after every successful recomposition, so a flash or rotation change reaches the live
    // use cases without rebinding.
    SideEffect {
        imageCapture?.flashMode = blitz.ausCameraX
        imageCapture?.targetRotation = rotation.intValue
        videoCapture?.targetRotation = rotation.intValue
    }

    // Three cases: a photo when imageCapture exists; otherwise stopping a running video; otherwise
    // starting a new one.
    fun ausloesen(active: ActiveRecording) {
        // mkdirs runs on every tap; an existing folder is left as it is.
        val ordner = app.repository.photoDir(active.tourId).apply { mkdirs() }
        val capture = imageCapture
        if (capture != null) {
            speichert.value = true
            val shutterMs = System.currentTimeMillis()
            // Der Ort wird beim Auslösen gesucht, während die Kamera das Bild schreibt.
            val anchor = app.appScope.async { captureAnchorAtShutter(app, active) }
            // The file name is the shutter time in milliseconds with a .jpg suffix, so it sorts by
            // time.
            val relative = "$shutterMs.jpg"
            val file = File(ordner, relative)
            capture.takePicture(
                ImageCapture.OutputFileOptions.Builder(file).build(),
                ContextCompat.getMainExecutor(context),
                PhotoSaveCallback(app, anchor, active, relative, shutterMs, backOnce, file, speichert),
            )
            return
        }
        // Stopping only clears aufnahme. The Finalize event of the start callback below still
        // deletes or registers the file.
        aufnahme?.let { it.stop(); aufnahme = null; return }
        val startMs = System.currentTimeMillis()
        val relative = "$startMs.mp4"
        val file = File(ordner, relative)
        // The last point as a (lng, lat) pair, longitude first, or null when the tour has no point
        // yet.
        val fallback = active.lastPoint?.let { it.lng to it.lat }
        aufnahme = videoCapture?.output?.prepareRecording(context, FileOutputOptions.Builder(file).build())
            ?.start(ContextCompat.getMainExecutor(context)) { event ->
                if (event is VideoRecordEvent.Finalize) {
                    if (event.hasError()) file.delete()
                    else app.appScope.launch {
                        registerAndCopyVideo(app, fallback, app, active, relative, startMs, file)
                        backOnce()
                    }
                }
            }
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        var flaeche by remember { mutableStateOf(IntSize.Zero) }
        // The frame for the aspect, centred in the measured area. The area is zero-sized before
        // the first layout.
        val rahmen = fitCenter(flaeche.width.toFloat(), flaeche.height.toFloat(), aspect)
        val density = LocalDensity.current
        Box(Modifier.fillMaxSize().onSizeChanged { flaeche = it }) {
            // Preview and canvas share this modifier, so the grid and the level line up with the
            // picture.
            val groesse = Modifier
                .offset { IntOffset(rahmen.left.roundToInt(), rahmen.top.roundToInt()) }
                .size(with(density) { rahmen.width.toDp() }, with(density) { rahmen.height.toDp() })
            AndroidView(factory = { previewView }, modifier = groesse)
            Canvas(groesse) {
                if (showGrid.value) {
                    // Two lines each way, at one third and two thirds of the frame.
                    for (i in 1..2) {
                        drawLine(Ink.copy(alpha = 0.5f), Offset(size.width * i / 3, 0f), Offset(size.width * i / 3, size.height), 1.dp.toPx())
                        drawLine(Ink.copy(alpha = 0.5f), Offset(0f, size.height * i / 3), Offset(size.width, size.height * i / 3), 1.dp.toPx())
                    }
                }
                // Null whenever gravity is null, as it is with the level off, in video mode or
                // without a sensor; nothing is drawn then.
                val reading = gravity?.let { levelReading(it[0], it[1], it[2]) }
                if (reading != null) {
                    val halb = levelHalfLength(96.dp.toPx(), size.width / 2f - 24.dp.toPx(), 32.dp.toPx())
                    // The line runs from center − halb to center + halb, rotated by the reading's
                    // angle, and is drawn in Sun when level and in Ink otherwise.
                    rotate(reading.angle) {
                        drawLine(
                            if (reading.level) Sun else Ink, center - Offset(halb, 0f), center + Offset(halb, 0f),
                            2.dp.toPx(),
                        )
                    }
                }
            }
        }

        // Oben: Schließen, Blitz, weitere Einstellungen; während eines Videos die Aufnahme-Marke.
        Column(Modifier.fillMaxWidth().statusBarsPadding().padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                RoundButton(Icons.Default.Close, stringResource(R.string.shared_close), onBack)
                // While a video runs, only the recording chip shows. The flash and more buttons
                // appear in photo mode only.
                if (aufnahme != null) {
                    Chip(stringResource(R.string.record_camera_recording), selected = true, color = Danger) {}
                } else if (!forVideo) {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        RoundButton(
                            when (blitz) {
                                BlitzModus.AUS -> Icons.Default.FlashOff
                                BlitzModus.AUTOMATISCH -> Icons.Default.FlashAuto
                                BlitzModus.AN -> Icons.Default.FlashOn
                            },
                            stringResource(blitz.beschriftungRes),
                            { blitz = blitz.naechster() },
                        )
                        RoundButton(Icons.Default.MoreVert, stringResource(R.string.record_camera_more), { more = !more })
                    }
                }
            }
            // The settings row needs both the toggle and photo mode, so switching to video hides
            // it.
            if (more && !forVideo) {
                Row(Modifier.align(Alignment.End), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Chip("${stringResource(R.string.record_camera_aspect)} ${photoAspect.label}", false) {
                        scope.launch { saveNextAspect(app, photoAspect) }
                    }
                    Chip(stringResource(R.string.record_camera_grid), showGrid.value) { scope.launch { toggleGrid(app, showGrid) } }
                    Chip(stringResource(R.string.record_camera_level), showLevel.value) { scope.launch { toggleLevel(app, showLevel) } }
                }
            }
        }

        // Unten: Zoom, Foto/Video, Auslöser und Kamerawechsel.
        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().navigationBarsPadding().padding(bottom = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Null before a camera is bound, which leaves the zoom row empty.
            val zoomState = camera?.cameraInfo?.zoomState?.value
            val fmt = LocalFormats.current
            // Keeps only the steps inside the camera's zoom range. For example, a range of 1–10
            // offers 1×, 2× and 5×. Ratios below 1 are formatted with one fraction digit, the
            // others with none.
            val stufen = ZOOM_STUFEN.filter { zoomState != null && it in zoomState.minZoomRatio..zoomState.maxZoomRatio }
                .map { ZoomLevel(it, fmt.number(it, if (it < 1f) 1 else 0) + "×") }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                stufen.forEach { stufe ->
                    Chip(stufe.beschriftung, zoom == stufe.ratio) {
                        zoom = stufe.ratio
                        camera?.cameraControl?.setZoomRatio(stufe.ratio)
                    }
                }
            }
            // The mode chips are hidden while a video runs, so the mode cannot change
            // mid-recording.
            if (aufnahme == null) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Chip(stringResource(R.string.record_camera_mode_photo), !forVideo) { mode = CaptureMode.PHOTO }
                    Chip(stringResource(R.string.record_camera_mode_video), forVideo) { mode = CaptureMode.VIDEO }
                }
            }
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                val beschreibung = stringResource(
                    when {
                        aufnahme != null -> R.string.record_camera_shutter_stop
                        forVideo -> R.string.record_camera_shutter_video
                        else -> R.string.record_camera_shutter_photo
                    },
                )
                Box(
                    Modifier.size(76.dp).clip(CircleShape).border(4.dp, Ink, CircleShape)
                        .clickable(enabled = recording != null && !speichert.value, onClickLabel = beschreibung) {
                            recording?.let { ausloesen(it) }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // The inner shape is a small rounded square while a video runs and a circle
                    // otherwise; it is red in video mode.
                    Box(
                        Modifier.size(if (aufnahme != null) 28.dp else 60.dp)
                            .clip(if (aufnahme != null) RoundedCornerShape(6.dp) else CircleShape)
                            .background(if (forVideo) Danger else if (speichert.value) Ink.copy(alpha = 0.4f) else Ink),
                    )
                }
                // The lens switch is hidden while a video runs, because switching would rebind the
                // camera.
                if (aufnahme == null) {
                    RoundButton(
                        Icons.Default.Cameraswitch,
                        stringResource(if (front) R.string.record_camera_switch_back else R.string.record_camera_switch_front),
                        { front = !front },
                        Modifier.align(Alignment.CenterEnd).padding(end = 32.dp),
                    )
                }
            }
        }
    }
}

/** Auswahl-Chip auf dunklem Grund. */
@Composable
private fun Chip(text: String, selected: Boolean, color: Color = Sun, onClick: () -> Unit) {
    // The full pill shape comes from the 999.dp corner radius. The selected text takes the given
    // colour, Sun unless one is passed.
    Text(
        text,
        style = MaterialTheme.typography.labelMedium,
        color = if (selected) color else Ink,
        modifier = Modifier.clip(RoundedCornerShape(999.dp)).background(Night.copy(alpha = 0.54f))
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 7.dp),
    )
}

/** Geglättete Schwerkraft, solange [enabled]; ohne Sensor bleibt sie null. */
@Composable
private fun rememberGravity(enabled: Boolean): State<FloatArray?> {
    val context = LocalContext.current
    val state = remember { mutableStateOf<FloatArray?>(null) }
    // Keyed on enabled: switching the level or the mode registers or releases the listener. If the
    // level is disabled or the device has no gravity sensor, the no-op result registers nothing.
    DisposableEffect(enabled) {
        val manager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val sensor = manager.getDefaultSensor(Sensor.TYPE_GRAVITY)
        if (!enabled || sensor == null) return@DisposableEffect NoOpDisposableEffect()
        // The listener writes its values into the same state that this function returns.
        // GravityListenerDispose receives the manager, the listener and the state for cleanup.
        val listener = GravityListener(0.1f, state)
        manager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI)
        GravityListenerDispose(manager, listener, state)
    }
    return state
}
