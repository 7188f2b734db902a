/*
 * Stand-in for MapLibre's native renderer, which can't load on the JVM: Robolectric shadows of
 * `MapLibre` and `MapView` (registered in src/test/resources/robolectric.properties). Setting up
 * MapLibre and the map view's life cycle do nothing, no map ever becomes ready, and a listener for
 * a failed load is told at once that the map failed, so the map screens draw their route sketch.
 */
package app.soldaria.stubs

import android.content.Context
import android.os.Bundle
import org.maplibre.android.MapLibre
import org.maplibre.android.maps.MapLibreMapOptions
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.OnMapReadyCallback
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowViewGroup

@Implements(MapLibre::class)
class ShadowMapLibre {
    companion object {
        /**
         * Returns null here, where the real MapLibre.getInstance returns the shared MapLibre
         * instance it creates on first call.
         */
        @JvmStatic
        @Implementation
        protected fun getInstance(context: Context): MapLibre? = null
    }
}

@Implements(MapView::class)
class ShadowMapView : ShadowViewGroup() {
    @Implementation protected fun initialize(context: Context, options: MapLibreMapOptions) {}
    @Implementation protected fun onCreate(state: Bundle?) {}
    @Implementation protected fun onStart() {}
    @Implementation protected fun onResume() {}
    @Implementation protected fun onPause() {}
    @Implementation protected fun onStop() {}
    @Implementation protected fun onDestroy() {}
    @Implementation protected fun getMapAsync(callback: OnMapReadyCallback) {}

    @Implementation
    protected fun addOnDidFailLoadingMapListener(listener: MapView.OnDidFailLoadingMapListener) {
        listener.onDidFailLoadingMap("no map renderer on the JVM")
    }

    @Implementation protected fun removeOnDidFailLoadingMapListener(listener: MapView.OnDidFailLoadingMapListener) {}
}
