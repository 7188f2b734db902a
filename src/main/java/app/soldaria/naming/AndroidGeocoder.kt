package app.soldaria.naming

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.os.Build

import java.util.Locale

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Ortsnamen aus dem integrierten Geocoder des Geräts, auf Deutsch.
 */
class AndroidGeocoder(private val context: Context) : PlaceGeocoder {

    override suspend fun placeName(lat: Double, lng: Double): String? {
        // Without a geocoder backend, the method returns null before constructing one.
        if (!Geocoder.isPresent()) return null
        val geocoder = Geocoder(context, Locale.GERMAN)
        return try {
            val address = if (Build.VERSION.SDK_INT >= 33) {
                // Ab API 33 die Fassung mit Rückruf; die Antwort wird hier abgewartet.
                suspendCoroutine<Address?> { fortsetzung ->
                    geocoder.getFromLocation(lat, lng, 1, object : Geocoder.GeocodeListener {
                        override fun onGeocode(addressen: List<Address>) {
                            // An empty result list resumes with null.
                            fortsetzung.resume(addressen.firstOrNull())
                        }

                        override fun onError(errorMessage: String?) {
                            // Errors resume with null rather than an exception, so callers see the
                            // same result as "no place found".
                            fortsetzung.resume(null)
                        }
                    })
                }
            } else {
                @Suppress("DEPRECATION") // unter 33 gibt es nur die synchrone Fassung
                geocoder.getFromLocation(lat, lng, 1)?.firstOrNull()
            }
            // The locality is preferred, then the sub-admin area. If both are missing, the result
            // is null.
            address?.let { it.locality ?: it.subAdminArea }
        } catch (e: Exception) {
            // Failures, such as from the synchronous call, count as "no place name" instead of
            // propagating.
            null // kein Ortsname
        }
    }
}
