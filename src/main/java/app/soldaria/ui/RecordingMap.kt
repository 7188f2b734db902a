package app.soldaria.ui

import android.graphics.PointF
import android.graphics.RectF
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.soldaria.SoldariaApp
import app.soldaria.R
import app.soldaria.recording.ActiveRecording
import app.soldaria.recording.CameraMove
import app.soldaria.recording.GeoBounds
import app.soldaria.recording.MapFollow
import app.soldaria.recording.MapMode
import app.soldaria.recording.PhotoMark
import app.soldaria.recording.RawPoint
import app.soldaria.recording.RecordingState
import app.soldaria.recording.TrackPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.gestures.MoveGestureDetector
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapLibreMapOptions
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.pow

/**
 * The live map of the recording session: the recorded line, the photo pins and the current
 * position on a MapLibre map, with the follow/overview buttons and the style's credits on top.
 * Falls back to a route sketch when the map fails to load.
 */
@Composable
fun RecordingMap(
    running: ActiveRecording,
    media: List<PhotoMark>,
    onPhoto: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Hold the map back until the screen has been resumed once; until then only the ground
    // colour shows.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Starts true when the screen is already resumed, so the map then shows on the first frame
    // without waiting.
    var arrived by remember { mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) }
    if (!arrived) {
        LaunchedEffect(lifecycle) {
            // Suspends until the lifecycle first reaches RESUMED. Later pauses don't matter,
            // because once arrived is true this branch and its effect leave composition.
            lifecycle.currentStateFlow.first { it.isAtLeast(Lifecycle.State.RESUMED) }
            arrived = true
        }
        Box(modifier.background(Color(MAP_GROUND)))
        return
    }
    RecordingMapNow(running, media, onPhoto, modifier)
}

@Composable
private fun RecordingMapNow(
    running: ActiveRecording,
    media: List<PhotoMark>,
    onPhoto: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val app = context.applicationContext as SoldariaApp
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()

    // Process memory for the follow state: the map leaves the tree and comes back, and the chosen
    // mode and zoom survive that as long as the tour stays the same.
    val tourId = running.tourId
    // Keyed on the tour, so a different tour clears the process memory before anything reads it.
    // The same tour keeps the stored follow state across remounts.
    val follow = remember(tourId) {
        if (MapMemory.tourId != running.tourId) {
            MapMemory.tourId = running.tourId
            MapMemory.follow = null
            MapMemory.camera = null
        }
        MapMemory.follow ?: MapFollow().also { MapMemory.follow = it }
    }
    // Until this process has a camera for the tour, the map view saved in the settings decides
    // the mode and zoom.
    val restored = remember(tourId) { mutableStateOf(MapMemory.camera != null) }
    LaunchedEffect(tourId) {
        // A camera already in process memory means this tour has been shown in this process. The
        // saved settings are then skipped, so they never overwrite choices made since.
        if (restored.value) return@LaunchedEffect
        val (mode, zoom) = app.settings.mapView.first()
        // This replaces the follow object in process memory, so the remembered `follow` goes
        // stale. That is why every other use goes through currentFollow. Without a saved zoom it
        // defaults to 14.0.
        MapMemory.follow = MapFollow(MapMode.fromKey(mode), zoom ?: 14.0)
        // This is set only after the follow state is in place. The camera effect, keyed on
        // restored, reruns and sees the new mode.
        restored.value = true
    }
    // Bumps the camera effect when the follow state changes without anything else changing.
    val tick = remember { mutableIntStateOf(0) }
    // Starts true, so the first camera decision after a mount frames the route instead of
    // honouring whatever happens to be visible.
    val fresh = remember { mutableStateOf(true) } // the next camera decision is treated as a jump
    val failed = remember { mutableStateOf(false) }

    val mapRef = remember { mutableStateOf<MapLibreMap?>(null) }
    val credits = remember { mutableStateOf<List<Credit>>(emptyList()) }
    val creditsOpen = remember { mutableStateOf(false) }
    // Bumped whenever the credits are opened or toggled, so the close timer starts over.
    val creditsTouch = remember { mutableIntStateOf(0) }

    // Every fix of the open tour, not only this session's, reread from the store on each flush.
    val stored = remember(tourId) { mutableStateOf<List<RawPoint>>(emptyList()) }
    LaunchedEffect(tourId, running.flushes) {
        // Reloaded whenever the flush count changes, so newly flushed fixes move from unflushed to
        // stored.
        stored.value = app.repository.points(tourId).map { RawPoint(it.lng, it.lat, it.ele, it.tOffsetS, it.accuracyM) }
    }
    // With nothing stored this is negative infinity, so every unflushed fix passes the filter
    // below. An unflushed fix at or before the last stored offset is dropped.
    val lastStored = stored.value.lastOrNull()?.tOffsetS ?: Double.NEGATIVE_INFINITY
    // Unflushed fixes join the stored ones right away; the stored ones win the overlap.
    val line = remember(stored.value, running.unflushed) {
        (stored.value + running.unflushed.filter { it.tOffsetS > lastStored }).map { TrackPoint(it.lng, it.lat) }
    }

    // Coming back after the activity was stopped starts a new look: the camera reframes once.
    val activity = LocalActivity.current
    DisposableEffect(activity) {
        // The stop may have happened while this composable was out of the tree. The flag in
        // process memory carries it to the next mount.
        if (MapMemory.stoppedSinceLook) {
            MapMemory.stoppedSinceLook = false
            currentFollow(follow).newLook()
            fresh.value = true
        }
        // If the activity is not a LifecycleOwner, no observer is added, and a stop is noticed
        // only at the next mount.
        val lifecycle = (activity as? LifecycleOwner)?.lifecycle
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> {
                    MapMemory.stoppedSinceLook = true
                }
                Lifecycle.Event.ON_START -> if (MapMemory.stoppedSinceLook) {
                    MapMemory.stoppedSinceLook = false
                    currentFollow(follow).newLook()
                    fresh.value = true
                    // Unlike the mount case above, nothing else would relaunch the camera effect
                    // here, so the tick is bumped.
                    tick.intValue++
                }
                else -> {}
            }
        }
        lifecycle?.addObserver(observer)
        onDispose { lifecycle?.removeObserver(observer) }
    }

    // Only the failure listener writes this, and only true, so the sketch stays for the rest of
    // this mount. Returning early drops the map's remember and effects, and their onDispose
    // destroys the MapView.
    if (failed.value) {
        Box(modifier, contentAlignment = Alignment.TopStart) {
            RouteSketch(
                track = running.track,
                modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 12.dp),
                media = media,
                beiFotoklick = onPhoto,
            )
            Text(
                stringResource(R.string.record_map_unavailable),
                modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        return
    }

    // Created once per mount; its lifecycle is driven by the observer below.
    val mapView = remember {
        app.ensureMapLibre()
        val options = MapLibreMapOptions.createFromAttributes(context)
            // Shown until the style has loaded, instead of gl-native's default.
            .foregroundLoadColor(MAP_GROUND)
            // A TextureView instead of a SurfaceView.
            .textureMode(true)
        // No saved instance state is passed; the camera comes back from process memory instead.
        MapView(context, options).also { it.onCreate(null) }
    }

    // Forwards the screen's lifecycle to the MapView and tells the recorder whether the map is
    // visible.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner, mapView) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> mapView.onStart()
                Lifecycle.Event.ON_RESUME -> {
                    mapView.onResume()
                    RecordingState.mapVisible = true
                }
                Lifecycle.Event.ON_PAUSE -> {
                    RecordingState.mapVisible = false
                    mapView.onPause()
                }
                Lifecycle.Event.ON_STOP -> mapView.onStop()
                else -> {}
            }
        }
        // Adding the observer replays ON_START and ON_RESUME up to the current state. A map
        // mounted on a resumed screen is therefore still started and resumed.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            RecordingState.mapVisible = false
            // A map leaving a running screen is paused and stopped before it is destroyed.
            if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) mapView.onPause()
            if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) mapView.onStop()
            // mapRef is cleared with the view, so the data and camera effects return early instead
            // of touching a destroyed map.
            mapView.onDestroy()
            mapRef.value = null
        }
    }

    DisposableEffect(mapView) {
        val failure = MapView.OnDidFailLoadingMapListener { failed.value = true }
        mapView.addOnDidFailLoadingMapListener(failure)

        mapView.getMapAsync { map ->
            // No rotation, tilt or compass; attribution and logo give way to the credits below.
            map.uiSettings.apply {
                isRotateGesturesEnabled = false
                isTiltGesturesEnabled = false
                isCompassEnabled = false
                isAttributionEnabled = false
                isLogoEnabled = false
            }
            map.setMinZoomPreference(MIN_ZOOM)
            map.setMaxZoomPreference(MAX_ZOOM)

            // The camera this process already had for the tour, else a view over Germany.
            val camera = MapMemory.camera
            if (camera != null) {
                // Reusing the last camera avoids a visible jump from the default view on remount.
                map.cameraPosition = camera
            } else {
                map.cameraPosition = CameraPosition.Builder().target(LatLng(51.2, 10.4)).zoom(5.0).build()
            }

            // Panning closes the credits and may take the camera out of its mode.
            map.addOnMoveListener(object : MapLibreMap.OnMoveListener {
                override fun onMoveBegin(detector: MoveGestureDetector) {
                    creditsOpen.value = false
                    val before = currentFollow(follow).active
                    currentFollow(follow).panned()
                    // The camera effect reruns only when panning actually changes the active mode.
                    if (currentFollow(follow).active != before) tick.intValue++
                }

                override fun onMove(detector: MoveGestureDetector) {}

                override fun onMoveEnd(detector: MoveGestureDetector) {}
            })

            // Only a camera move started by a user gesture counts as a choice; moves made by this
            // code do not.
            var gesture = false
            map.addOnCameraMoveStartedListener {
                // Set again on every move start, so an ease started by this code clears a pending
                // gesture flag.
                gesture = it == MapLibreMap.OnCameraMoveStartedListener.REASON_API_GESTURE
            }
            map.addOnCameraIdleListener {
                // The camera is remembered on every stop; after a gesture its zoom feeds the
                // follow state, which is then saved.
                MapMemory.camera = map.cameraPosition
                if (gesture) {
                    gesture = false
                    val before = currentFollow(follow).active
                    currentFollow(follow).zoomed(map.cameraPosition.zoom)
                    if (currentFollow(follow).active != before) tick.intValue++
                    persistFollow(scope, follow, app)
                }
            }

            // Photo pins get a generous hit radius; the first one found wins.
            map.addOnMapClickListener { latLng ->
                val point = map.projection.toScreenLocation(latLng)
                // 22dp on each side makes a 44dp square around the tap. For example, at density
                // 2.0 that is 88px across.
                val r = with(density) { 22.dp.toPx() }
                // Only the pin layer is queried, not the halo. The "id" read back is the property
                // set when the photo source is filled.
                val hit = map.queryRenderedFeatures(RectF(point.x - r, point.y - r, point.x + r, point.y + r), LAYER_PHOTOS)
                    .firstOrNull()?.getStringProperty("id")
                if (hit != null) {
                    onPhoto(hit)
                    // Returning true consumes the click, and false lets the map handle it.
                    true
                } else {
                    false
                }
            }

            // The app's own sources and layers go on top of the loaded style; they start empty
            // and the effect below fills them.
            map.setStyle(Style.Builder().fromUri(app.mapStyleUrl())) { style ->
                addOwnLayers(style)
                credits.value = creditsOf(style.json)
                // The credits open by themselves once per process.
                if (!MapMemory.attributionShown) {
                    MapMemory.attributionShown = true
                    creditsOpen.value = true
                    creditsTouch.intValue++
                }
                // The map is published only after the own layers exist, so the data effect always
                // finds its sources.
                mapRef.value = map
                // Triggers the first camera decision once the style is ready.
                tick.intValue++
            }
        }

        onDispose {
            mapView.removeOnDidFailLoadingMapListener(failure)
        }
    }

    // Fills the own layers whenever the map or the data changes, then bumps the camera effect.
    LaunchedEffect(mapRef.value, line, media, running.position) {
        val map = mapRef.value ?: return@LaunchedEffect
        val style = map.getStyle() ?: return@LaunchedEffect
        // The effect returns silently here. It runs again when mapRef is set, which happens only
        // after the style has loaded.
        if (!style.isFullyLoaded) return@LaunchedEffect

        style.getSourceAs<GeoJsonSource>(SOURCE_LINE)?.setGeoJson(
            FeatureCollection.fromFeatures(
                if (line.size >= 2) listOf(Feature.fromGeometry(LineString.fromLngLats(line.map { Point.fromLngLat(it.lng, it.lat) }))) else emptyList(),
            ),
        )
        style.getSourceAs<GeoJsonSource>(SOURCE_PHOTOS)?.setGeoJson(
            FeatureCollection.fromFeatures(
                media.map { Feature.fromGeometry(Point.fromLngLat(it.lng, it.lat)).apply { addStringProperty("id", it.id) } },
            ),
        )

        // The live position, else the end of the line.
        val position = running.position ?: line.lastOrNull()?.let { RawPoint(it.lng, it.lat, 0.0, 0.0, 0f) }
        // 30 m or better counts as accurate; exactly 30 is accurate.
        val accurate = position != null && position.accuracyM <= 30f
        style.getSourceAs<GeoJsonSource>(SOURCE_POSITION)?.setGeoJson(
            FeatureCollection.fromFeatures(listOfNotNull(position?.let { Feature.fromGeometry(Point.fromLngLat(it.lng, it.lat)) })),
        )
        style.getLayerAs<CircleLayer>(LAYER_POSITION)?.setProperties(
            PropertyFactory.circleColor((if (accurate) Danger else Muted).toArgb()),
        )
        // The accuracy circle shows only for an inaccurate fix, sized in meters at the fix's
        // latitude.
        val inaccurate = position != null && !accurate
        style.getLayerAs<CircleLayer>(LAYER_ACCURACY)?.setProperties(
            PropertyFactory.visibility(if (inaccurate) Property.VISIBLE else Property.NONE),
            PropertyFactory.circleRadius(metersToRadius(position?.accuracyM ?: 0f, position?.lat ?: 0.0)),
        )

        // Every data change reruns the camera effect, so follow and overview react to a new head
        // or line.
        tick.intValue++
    }

    // The camera: decided when the map, the tick or the restore changes.
    val position = running.position
    // Line and position are not keys; they come from the composition in which the effect last
    // relaunched. The tick bump from the data effect is what brings in the current values.
    LaunchedEffect(mapRef.value, tick.intValue, restored.value) {
        val map = mapRef.value ?: return@LaunchedEffect
        // The restored mode has to land before the first decision.
        if (!restored.value) return@LaunchedEffect
        val f = currentFollow(follow)
        // With an empty line, the live position is the head; with neither, head is null.
        val head = line.lastOrNull() ?: position?.let { TrackPoint(it.lng, it.lat) }
        val view = map.projection.visibleRegion.latLngBounds.let {
            GeoBounds(it.longitudeWest, it.latitudeSouth, it.longitudeEast, it.latitudeNorth)
        }
        // A jump decides without the visible region.
        val jump = fresh.value
        // Consumed on every decision, so only the first decision after a reset is treated as a
        // jump.
        fresh.value = false
        // In follow mode, gestures zoom around the centre of the view.
        map.uiSettings.focalPoint = if (f.active == MapMode.FOLLOW) PointF(mapView.width / 2f, mapView.height / 2f) else null
        when (val move = f.move(head, line, if (jump) null else view, jump)) {
            CameraMove.Stay -> {}
            is CameraMove.Center -> {
                val target = LatLng(move.point.lat, move.point.lng)
                val current = map.cameraPosition
                // No ease when the camera already sits on the target.
                val e = current.target
                // distanceTo is in metres. Within half a metre and a hundredth of a zoom level the
                // ease is skipped, because it would only replay a stop and refresh the stored
                // camera.
                val held = e != null && e.distanceTo(target) < 0.5 && abs(current.zoom - move.zoom) < 0.01
                if (!held) map.easeCamera(CameraUpdateFactory.newLatLngZoom(target, move.zoom), CAMERA_MS)
            }
            is CameraMove.Fit -> {
                val padding = with(density) { CHROME_PADDING.dp.toPx().toInt() }
                val right = with(density) { FAB_BREATH.dp.toPx().toInt() }
                // LatLngBounds.from takes north, east, south, west in that order.
                val bounds = LatLngBounds.from(move.bounds.north, move.bounds.east, move.bounds.south, move.bounds.west)
                // Padding is left, top, right, bottom. At density 2.0 that is 72px on three sides
                // and 128px on the right, clear of the mode buttons.
                map.easeCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding, padding, right, padding), CAMERA_MS)
            }
        }
    }

    // Open credits close again after five seconds without a tap.
    LaunchedEffect(creditsTouch.intValue) {
        // A new touch cancels the previous wait and starts it over. If the toggle just closed the
        // credits, nothing is scheduled.
        if (!creditsOpen.value) return@LaunchedEffect
        delay(CREDITS_OPEN_MS)
        creditsOpen.value = false
    }

    Box(modifier) {
        // The factory hands back the remembered view, so lifecycle forwarding and the map effects
        // all act on the view that is displayed.
        AndroidView(factory = { mapView }, modifier = Modifier.fillMaxSize())

        ModeButtons(
            active = currentFollow(follow).active,
            onChoose = { mode ->
                if (currentFollow(follow).active != mode) {
                    currentFollow(follow).choose(mode)
                    // A chosen mode reframes as a jump, without regard to the current view.
                    fresh.value = true
                    tick.intValue++
                    persistFollow(scope, follow, app)
                }
            },
            modifier = Modifier.align(Alignment.BottomEnd).padding(end = 10.dp, bottom = 12.dp),
        )
        Credits(
            credits = credits.value,
            open = creditsOpen.value,
            onToggle = { creditsOpen.value = !creditsOpen.value; creditsTouch.intValue++ },
            modifier = Modifier.align(Alignment.BottomStart).padding(start = 2.dp, bottom = 2.dp),
        )
    }
}

/** The follow state held in process memory, else the remembered one. */
internal fun currentFollow(follow: MapFollow): MapFollow =
    MapMemory.follow ?: follow

/** Saves the chosen mode and follow zoom in the background. */
private fun persistFollow(scope: CoroutineScope, follow: MapFollow, app: SoldariaApp) {
    // The follow object is resolved now, but its mode and zoom are read only when the coroutine
    // runs.
    val f = currentFollow(follow)
    scope.launch { app.settings.saveMapView(f.chosen.key, f.followZoom) }
}

/**
 * Adds the app's sources and layers to a loaded style: the route line with its glow, the photo
 * pins with a halo, and the position dot over its accuracy circle. The sources start empty.
 */
internal fun addOwnLayers(style: Style) {
    style.addSource(GeoJsonSource(SOURCE_LINE))
    style.addSource(GeoJsonSource(SOURCE_PHOTOS))
    style.addSource(GeoJsonSource(SOURCE_POSITION))

    style.addLayer(
        LineLayer(LAYER_LINE_GLOW, SOURCE_LINE).withProperties(
            PropertyFactory.lineColor(Sun.copy(alpha = 0.25f).toArgb()),
            PropertyFactory.lineWidth(10f),
            PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
            PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
        ),
    )
    style.addLayer(
        LineLayer(LAYER_LINE, SOURCE_LINE).withProperties(
            PropertyFactory.lineColor(Sun.toArgb()),
            PropertyFactory.lineWidth(3.5f),
            PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
            PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
        ),
    )
    // A dark halo under each photo pin keeps it readable over the map.
    style.addLayer(
        CircleLayer(LAYER_PHOTOS_HALO, SOURCE_PHOTOS).withProperties(
            PropertyFactory.circleRadius(9f),
            PropertyFactory.circleColor(Night.copy(alpha = 0.55f).toArgb()),
        ),
    )
    style.addLayer(
        CircleLayer(LAYER_PHOTOS, SOURCE_PHOTOS).withProperties(
            PropertyFactory.circleRadius(6f),
            PropertyFactory.circleColor(Ink.toArgb()),
            PropertyFactory.circleStrokeColor(OnCta.toArgb()),
            PropertyFactory.circleStrokeWidth(1.5f),
        ),
    )
    // The accuracy circle below the position dot.
    style.addLayer(
        CircleLayer(LAYER_ACCURACY, SOURCE_POSITION).withProperties(
            PropertyFactory.circleColor(Muted.copy(alpha = 0.16f).toArgb()),
            PropertyFactory.circleStrokeColor(Muted.copy(alpha = 0.5f).toArgb()),
            PropertyFactory.circleStrokeWidth(1f),
            // Hidden until an inaccurate fix shows it.
            PropertyFactory.visibility(Property.NONE),
        ),
    )
    style.addLayer(
        CircleLayer(LAYER_POSITION, SOURCE_POSITION).withProperties(
            PropertyFactory.circleRadius(7.5f),
            PropertyFactory.circleColor(Muted.toArgb()),
            PropertyFactory.circleStrokeColor(Ink.toArgb()),
            PropertyFactory.circleStrokeWidth(2.5f),
        ),
    )
}

/** Accuracy in meters to a circle radius in pixels at any zoom, for the given latitude (the world
 *  is 512 pixels wide at zoom 0). */
private fun metersToRadius(meters: Float, lat: Double): Expression {
    // Metres per pixel at zoom 0 is the circumference times cos(lat) over 512. At lat 0 that is
    // about 78,272 m/px, so 50 m is about 0.00064 px at zoom 0. At zoom 22, times 2^22, that
    // becomes about 2,680 px. Base-2 exponential interpolation doubles the radius at each zoom
    // level in between.
    val atZoom0 = meters / (cos(Math.PI * lat / 180) * EARTH_CIRCUMFERENCE_M / 512)
    return Expression.interpolate(
        Expression.exponential(2), Expression.zoom(),
        Expression.stop(0, atZoom0),
        Expression.stop(22, atZoom0 * 2.0.pow(22)),
    )
}

/** The style's credits, read from `metadata` → `soldaria:attribution` (`[{ text, url }]`); empty
 *  when missing or unreadable. */
internal fun creditsOf(styleJson: String): List<Credit> = try {
    // A root that is not an object throws here, and the catch turns that into an empty list.
    val root = Json.parseToJsonElement(styleJson) as JsonObject
    val array = (root["metadata"] as? JsonObject)?.get("soldaria:attribution") as? JsonArray
    // Entries that are not objects, or that lack text, are dropped. A missing url becomes empty,
    // which Credits shows as plain text.
    array.orEmpty().mapNotNull { (it as? JsonObject)?.let { o ->
        Credit(o["text"]?.jsonPrimitive?.content ?: return@mapNotNull null, o["url"]?.jsonPrimitive?.content.orEmpty())
    } }
} catch (e: Throwable) {
    emptyList()
}

/** The follow and overview buttons, stacked on one plate. */
@Composable
private fun ModeButtons(active: MapMode?, onChoose: (MapMode) -> Unit, modifier: Modifier = Modifier) {
    // A translucent plate, so the map stays readable through the buttons.
    Column(
        modifier.clip(RoundedCornerShape(26.dp))
            .background(NightSurface.copy(alpha = 0.86f))
            .border(1.dp, Ink.copy(alpha = 0.1f), RoundedCornerShape(26.dp))
            .padding(3.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        ModeButton(active == MapMode.FOLLOW, stringResource(R.string.record_map_follow), Icons.Default.MyLocation) { onChoose(MapMode.FOLLOW) }
        ModeButton(active == MapMode.OVERVIEW, stringResource(R.string.record_map_overview), RouteOverviewIcon) { onChoose(MapMode.OVERVIEW) }
    }
}

/** A round 40dp button with a 20dp icon; the selected one is filled with the sun colour. */
@Composable
private fun ModeButton(selected: Boolean, label: String, icon: ImageVector, onClick: () -> Unit) {
    Box(
        Modifier.size(40.dp).clip(CircleShape)
            .background(if (selected) Sun else Color.Transparent)
            .clickable(onClickLabel = label, role = Role.Button, onClick = onClick)
            .semantics { contentDescription = label; this.selected = selected },
        contentAlignment = Alignment.Center,
    ) {
        // No description is given here; the label sits in the Box's semantics.
        Icon(icon, null, Modifier.size(20.dp), tint = if (selected) OnCta else Ink)
    }
}

/**
 * The attribution affordance: a small "i" badge that unfolds the style's credits, linked where a
 * credit has a URL. Nothing is shown while there are no credits.
 */
@Composable
fun Credits(credits: List<Credit>, open: Boolean, onToggle: () -> Unit, modifier: Modifier = Modifier) {
    // With no credits, neither the badge nor the panel is drawn, so the toggle cannot open
    // anything.
    if (credits.isEmpty()) return
    val label = stringResource(R.string.record_map_attribution)
    Row(
        modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 20dp badge sits inside a 40dp hit target.
        Box(
            Modifier.size(40.dp)
                .clickable(onClickLabel = label, role = Role.Button, onClick = onToggle)
                .semantics { contentDescription = label },
            contentAlignment = Alignment.Center,
        ) {
            Box(
                Modifier.size(20.dp)
                    .clip(CircleShape)
                    .background(Night.copy(alpha = 0.55f))
                    .border(1.dp, Ink.copy(alpha = if (open) 0.4f else 0.18f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Text("i", color = if (open) Ink else Muted, style = MaterialTheme.typography.labelSmall)
            }
        }
        AnimatedVisibility(open, enter = fadeIn(Motion.effect()), exit = fadeOut(Motion.effect())) {
            val linkStyle = TextLinkStyles(SpanStyle(color = Ink, textDecoration = TextDecoration.Underline))
            val text = buildAnnotatedString {
                credits.forEachIndexed { index, credit ->
                    if (index > 0) append(" · ")
                    if (credit.url.isNotEmpty()) {
                        withLink(LinkAnnotation.Url(credit.url, linkStyle)) { append(credit.text) }
                    } else {
                        append(credit.text)
                    }
                }
            }
            Text(
                text = text,
                modifier = Modifier
                    .widthIn(max = 260.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(NightBg.copy(alpha = 0.9f))
                    .border(1.dp, Ink.copy(alpha = 0.1f), RoundedCornerShape(12.dp))
                    .padding(horizontal = 11.dp, vertical = 7.dp),
                color = Muted,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

private const val MIN_ZOOM = 3.0
private const val MAX_ZOOM = 19.0
/** Duration of the camera's eased moves, in milliseconds. */
private const val CAMERA_MS = 450
/** Padding around a fitted route, in dp; on the right, [FAB_BREATH] leaves room for the mode
 *  buttons. */
private const val CHROME_PADDING = 36
private const val FAB_BREATH = 64
/** WGS84 equatorial circumference in meters, the projection behind [metersToRadius]'s pixel sizes. */
private const val EARTH_CIRCUMFERENCE_M = 4.0075016686E7

/** Open credits fold back on their own after this long. */
internal const val CREDITS_OPEN_MS = 5000L

/** The card's face before the map has loaded. */
internal const val MAP_GROUND = 0xFF1F2733.toInt()

/** Sources and layers of the app's own map content. */
internal const val SOURCE_LINE = "soldaria-line"
internal const val SOURCE_PHOTOS = "soldaria-photos"
private const val SOURCE_POSITION = "soldaria-position"
private const val LAYER_LINE = "soldaria-line"
private const val LAYER_LINE_GLOW = "soldaria-line-glow"
internal const val LAYER_PHOTOS = "soldaria-photos"
private const val LAYER_PHOTOS_HALO = "soldaria-photos-halo"
private const val LAYER_POSITION = "soldaria-position"
private const val LAYER_ACCURACY = "soldaria-accuracy"
/**
 * Built on first use and then shared by every mount.
 */
private val RouteOverviewIcon: ImageVector by lazy {
    val ink = SolidColor(Color.White)
    ImageVector.Builder("route-overview", 24.dp, 24.dp, 24f, 24f).apply {
        // Four corner brackets framing a route squiggle.
        for (d in listOf("M4 9V4h5M20 9V4h-5M4 15v5h5M20 15v5h-5", "M8 15c2-1 2-5 4-6s3 2 4 1")) {
            addPath(PathParser().parsePathString(d).toNodes(), stroke = ink, strokeLineWidth = 2f, strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round)
        }
    }.build()
}
