/*
 * Shows a recorded route and its photo pins on a view-only MapLibre map, and reports a pin's id
 * when it is tapped. TourMap holds back map creation until the lifecycle is resumed, painting a
 * placeholder with the same clip until then. TourMapNow builds one MapView, forwards lifecycle
 * events to it and loads the style. Only after the style callback sets mapRef does the data effect
 * fill the GeoJSON sources and fit the camera. A load failure swaps in RouteSketch, and the
 * credits pill opens on the first style load, then closes after CREDITS_OPEN_MS.
 */
package app.soldaria.ui

import android.graphics.RectF
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.soldaria.SoldariaApp
import app.soldaria.recording.PhotoMark
import app.soldaria.recording.TrackPoint
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapLibreMapOptions
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.sources.GeoJsonSource

/** Height of the interactive replay map (route line + photo pins). */
val TOUR_MAP_HEIGHT = 220.dp

@Composable
fun TourMap(
    track: List<TrackPoint>,
    media: List<PhotoMark>,
    onPhoto: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // A route line needs at least two points.
    if (track.size < 2) return
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Create the map only once the lifecycle is resumed. Until then a placeholder
    // with the same shape is painted, so a late creation is a swap, not a layout jump.
    var arrived by remember {
        // If the owner is already resumed, the map is built on the first composition and the
        // placeholder is never painted.
        mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    val placeholderShape = MaterialTheme.shapes.medium
    if (!arrived) {
        // first returns at once if the state already qualifies, otherwise it suspends on the state
        // flow. Setting arrived recomposes into the TourMapNow branch, which removes this effect.
        LaunchedEffect(lifecycle) {
            lifecycle.currentStateFlow.first { it.isAtLeast(Lifecycle.State.RESUMED) }
            arrived = true
        }
        // Same clip as the real map → the swap paints on the same pixels.
        Box(modifier.clip(placeholderShape).background(Color(MAP_GROUND)))
        return
    }
    TourMapNow(track, media, onPhoto, modifier.clip(placeholderShape))
}

@Composable
private fun TourMapNow(
    track: List<TrackPoint>,
    media: List<PhotoMark>,
    onPhoto: (String) -> Unit,
    modifier: Modifier,
) {
    val context = LocalContext.current
    val app = context.applicationContext as SoldariaApp
    val density = LocalDensity.current
    // Once true, the MapView leaves composition, so its DisposableEffects run onDispose and
    // destroy it.
    var failed by remember { mutableStateOf(false) }
    // Stays null until the style has loaded, and it gates both the data effect and tap lookups.
    var mapRef by remember { mutableStateOf<MapLibreMap?>(null) }
    var credits by remember { mutableStateOf<List<Credit>>(emptyList()) }
    var creditsOpen by remember { mutableStateOf(false) }
    // A counter whose changes only restart the credits auto-close timer.
    var creditsTouch by remember { mutableIntStateOf(0) }

    if (failed) {
        // Map failed to load → fall back to the route sketch.
        RouteSketch(track, modifier, abgeschlossen = true, media, onPhoto)
        return
    }

    // remember keeps one MapView per composition. ensureMapLibre runs before it is constructed,
    // and onCreate gets no saved state.
    val mapView = remember {
        app.ensureMapLibre()
        MapView(
            context,
            MapLibreMapOptions.createFromAttributes(context)
                .foregroundLoadColor(MAP_GROUND) // shown until the style paints
                .textureMode(true),
        ).apply { onCreate(null) }
    }

    // Forward the lifecycle to the MapView.
    val lifecycleOwner = LocalLifecycleOwner.current
    // On dispose the observer is removed first, so no later event reaches a destroyed view; then
    // pause, stop and destroy run in that order.
    DisposableEffect(lifecycleOwner, mapView) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> mapView.onStart()
                Lifecycle.Event.ON_RESUME -> mapView.onResume()
                Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                Lifecycle.Event.ON_STOP -> mapView.onStop()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            mapView.onPause()
            mapView.onStop()
            mapView.onDestroy()
        }
    }

    DisposableEffect(mapView) {
        // Flipping failed recomposes into the route sketch branch.
        val failListener = MapView.OnDidFailLoadingMapListener { failed = true }
        mapView.addOnDidFailLoadingMapListener(failListener)
        mapView.getMapAsync { map ->
            map.uiSettings.apply { // view-only
                setAllGesturesEnabled(false)
                isCompassEnabled = false
                isAttributionEnabled = false // the custom credits show attribution
                isLogoEnabled = false
            }
            // Caps how far the bounds fit can zoom in on a very short route.
            map.setMaxZoomPreference(19.0)
            map.cameraPosition = CameraPosition.Builder() // neutral until fit
                .target(LatLng(51.2, 10.4)).zoom(5.0).build()
            // The own layers are added before mapRef is set, so the data effect finds SOURCE_LINE
            // and SOURCE_PHOTOS.
            map.setStyle(Style.Builder().fromUri(app.mapStyleUrl())) { style ->
                addOwnLayers(style)
                credits = creditsOf(style.json)
                // The flag lives in MapMemory, not in this composition, so only the first map to
                // load its style opens the credits on its own.
                if (!MapMemory.attributionShown) { // first time only
                    MapMemory.attributionShown = true
                    creditsOpen = true
                    creditsTouch++
                }
                mapRef = map
            }
        }
        onDispose { mapView.removeOnDidFailLoadingMapListener(failListener) }
    }

    // Re-runs when the style becomes ready or the data changes. If the style is not fully loaded
    // it returns, and it runs again only on a key change.
    LaunchedEffect(mapRef, track, media) {
        val map = mapRef ?: return@LaunchedEffect
        val style = map.style ?: return@LaunchedEffect
        if (!style.isFullyLoaded) return@LaunchedEffect

        // GeoJSON points take longitude first, then latitude.
        style.getSourceAs<GeoJsonSource>(SOURCE_LINE)?.setGeoJson(
            org.maplibre.geojson.FeatureCollection.fromFeatures(
                listOf(org.maplibre.geojson.Feature.fromGeometry(
                    org.maplibre.geojson.LineString.fromLngLats(
                        track.map { org.maplibre.geojson.Point.fromLngLat(it.lng, it.lat) },
                    ),
                )),
            ),
        )
        // Each pin carries an "id" property, which the tap handler reads back.
        style.getSourceAs<GeoJsonSource>(SOURCE_PHOTOS)?.setGeoJson(
            org.maplibre.geojson.FeatureCollection.fromFeatures(
                media.map { mark ->
                    org.maplibre.geojson.Feature.fromGeometry(
                        org.maplibre.geojson.Point.fromLngLat(mark.lng, mark.lat),
                    ).also { it.addStringProperty("id", mark.id) }
                },
            ),
        )

        // The bounds cover the track and the photos together. For example, track lats 50.0 and
        // 50.2 plus a photo at 50.5 give north 50.5 and south 50.0. Since the track has at least
        // two points, max and min always have values.
        val lats = track.map { it.lat } + media.map { it.lat }
        val lngs = track.map { it.lng } + media.map { it.lng }
        val bounds = LatLngBounds.from(
            lats.max(), lngs.max(), lats.min(), lngs.min(), // n, e, s, w
        )
        // Uses the same padding on every side. At density 2.0 this is 56 px.
        val pad = with(density) { 28.dp.toPx() }.toInt()
        // A bounds fit needs the view's pixel size, so this polls every 16 ms until layout has
        // run.
        while (mapView.width == 0 || mapView.height == 0) delay(16)
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, pad, pad, pad, pad))
    }

    // Each creditsTouch change cancels the previous timer and starts a new one. A toggle that
    // closes the pill also increments it, and that run returns early.
    LaunchedEffect(creditsTouch) {
        if (!creditsOpen) return@LaunchedEffect
        delay(CREDITS_OPEN_MS)
        creditsOpen = false
    }

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // The factory hands back the remembered view rather than making a new one.
        AndroidView(factory = { mapView }, modifier = Modifier.fillMaxSize())

        // Tap → pin under the finger, via a transparent overlay that shares
        // the map's bounds, so screen query ≡ MapView query.
        Box(
            Modifier.fillMaxSize().pointerInput(onPhoto) {
                // The map's own gestures are disabled, so this overlay takes every tap.
                detectTapGestures { offset ->
                    creditsOpen = false // any tap closes the credits pill
                    val map = mapRef ?: return@detectTapGestures
                    // A 22 dp half-width gives a 44 dp square; at density 3.0 that is 66 px each
                    // way, a 132 px square.
                    val r = 22.dp.toPx()
                    // The query is limited to LAYER_PHOTOS. When pins overlap, the first feature
                    // returned wins.
                    val hit = map.queryRenderedFeatures(
                        RectF(offset.x - r, offset.y - r, offset.x + r, offset.y + r),
                        LAYER_PHOTOS,
                    ).firstOrNull()
                    // A tap before mapRef is set, or away from any pin, only closes the credits.
                    hit?.getStringProperty("id")?.let(onPhoto)
                }
            },
        )

        // As the last child of the Box, it draws above the tap overlay and is hit-tested before
        // it.
        Credits(
            credits = credits,
            open = creditsOpen,
            onToggle = { creditsOpen = !creditsOpen; creditsTouch++ },
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(start = 2.dp, bottom = 2.dp),
        )
    }
}
