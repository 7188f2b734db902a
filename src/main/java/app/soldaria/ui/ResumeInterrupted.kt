package app.soldaria.ui

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlin.Pair

// Resumes the interrupted tour right away when location is granted and location services
// are on. Otherwise the tour is remembered in resumeWanted and, depending on the permission
// stance, the location-services card is shown, the app settings are opened, or the system
// is asked for the permission.
internal suspend fun resumeInterrupted(
    context: Context,
    tourId: String,
    doResume: (String) -> Unit,
    askSystem: () -> Unit,
    askedPermissions: State<Set<String>>,
    resumeWanted: MutableState<String?>,
    primer: MutableState<Pair<PermissionNeed, PermissionStance>?>,
) {
    // Grant, rationale and the asked-before flag combine into one stance.
    val stance = permissionStance(
        permissionGranted(context, PermissionNeed.LOCATION),
        permissionRationale(context, PermissionNeed.LOCATION),
        askedPermissions.value.contains(permissionKey(PermissionNeed.LOCATION)),
    )
    // The services check must come before the plain GRANTED branch, or a granted tour would resume
    // with location services off.
    when {
        stance == PermissionStance.GRANTED && !locationServicesOn(context) -> {
            // Every branch that does not resume stores the tour id; only direct resume leaves
            // resumeWanted unchanged.
            resumeWanted.value = tourId
            primer.value = PermissionNeed.LOCATION_SERVICES to PermissionStance.SETTINGS
        }
        stance == PermissionStance.GRANTED -> doResume(tourId)
        stance == PermissionStance.SETTINGS -> {
            resumeWanted.value = tourId
            openAppSettings(context)
        }
        else -> {
            // Any stance other than GRANTED or SETTINGS asks the system.
            resumeWanted.value = tourId
            askSystem()
        }
    }
}
