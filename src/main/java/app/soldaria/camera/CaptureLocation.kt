package app.soldaria.camera

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.tasks.await

/** Max age of a cached fix that [captureLocation] will accept. */
private const val CAPTURE_LOCATION_MAX_AGE_MS = 3_000L

/** Max reported accuracy (meters) [captureLocation] will accept. */
private const val CAPTURE_LOCATION_MAX_ACCURACY_M = 100f

/** Total ceiling for [captureLocation]'s request. */
private const val CAPTURE_LOCATION_TIMEOUT_MS = 4_000L

/**
 * Returns the (longitude, latitude) of a current location fix, or [fallback] if fine location
 * permission is missing, no fix arrives within [CAPTURE_LOCATION_TIMEOUT_MS], or the fix is less
 * accurate than [CAPTURE_LOCATION_MAX_ACCURACY_M].
 *
 * Cancels its `CancellationTokenSource` afterwards so pending fused-location requests don't leak.
 */
suspend fun captureLocation(context: Context, fallback: Pair<Double, Double>?): Pair<Double, Double>? {
    val hasFine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED
    // Without fine permission no request is made and the fallback is returned at once.
    if (!hasFine) return fallback
    val cts = CancellationTokenSource()
    val request = CurrentLocationRequest.Builder()
        .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
        .setMaxUpdateAgeMillis(CAPTURE_LOCATION_MAX_AGE_MS)
        .setDurationMillis(CAPTURE_LOCATION_TIMEOUT_MS)
        .build()
    return try {
        // This bounds the await even if the fused client runs longer than its own duration. A
        // timeout yields null, which leads to the fallback.
        val location = withTimeoutOrNull(CAPTURE_LOCATION_TIMEOUT_MS) {
            // A failed location task becomes null, which also leads to the fallback.
            runCatching {
                LocationServices.getFusedLocationProviderClient(context)
                    .getCurrentLocation(request, cts.token)
                    .await()
            }.getOrNull()
        }
        // A fix without a reported accuracy is rejected. At 100 m it is accepted, and at 150 m it
        // is rejected.
        if (location != null && location.hasAccuracy() && location.accuracy <= CAPTURE_LOCATION_MAX_ACCURACY_M) {
            location.longitude to location.latitude
        } else {
            fallback
        }
    } finally {
        // Runs on timeout and on failure too, cancelling any pending request.
        cts.cancel()
    }
}
