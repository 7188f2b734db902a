/*
 * Helpers for runtime permissions. permissionKey maps a PermissionNeed to an Android permission,
 * and permissionGranted and permissionRationale ask the system about it. permissionStance combines
 * those answers with whether the app asked before, giving the card state that primerCopy turns
 * into texts. The system location switch and the app's settings page are reached through
 * locationServicesOn and openAppSettings.
 */
package app.soldaria.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import app.soldaria.R

/** Die Laufzeit-Berechtigung hinter [need]; sie ist auch der Schlüssel in den gemerkten Anfragen. */
fun permissionKey(need: PermissionNeed): String = when (need) {
    // From API 33, gallery access uses READ_MEDIA_IMAGES; older versions use
    // READ_EXTERNAL_STORAGE. Every other need, LOCATION_SERVICES included, maps to fine location.
    PermissionNeed.GALLERY ->
        if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE
    else -> Manifest.permission.ACCESS_FINE_LOCATION
}

fun permissionGranted(context: Context, need: PermissionNeed): Boolean =
    ContextCompat.checkSelfPermission(context, permissionKey(need)) == PackageManager.PERMISSION_GRANTED

/** Whether the system wants the request explained first; false outside an activity. */
fun permissionRationale(context: Context, need: PermissionNeed): Boolean =
    generateSequence(context) { (it as? ContextWrapper)?.baseContext }.filterIsInstance<Activity>().firstOrNull()
        ?.let { ActivityCompat.shouldShowRequestPermissionRationale(it, permissionKey(need)) } ?: false

/**
 * Asked before and no rationale wanted means the system no longer shows its dialog, so only the
 * settings can grant it.
 */
fun permissionStance(granted: Boolean, rationale: Boolean, askedBefore: Boolean): PermissionStance = when {
    // For example, not granted, asked before and no rationale gives SETTINGS. Never asked, or a
    // rationale wanted, gives PRIMER.
    granted -> PermissionStance.GRANTED
    askedBefore && !rationale -> PermissionStance.SETTINGS
    else -> PermissionStance.PRIMER
}

/**
 * Checks whether location is switched on at the system level, separately from the app's
 * permission.
 */
fun locationServicesOn(context: Context): Boolean =
    LocationManagerCompat.isLocationEnabled(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)

/**
 * FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity, such as the
 * application context.
 */
fun openAppSettings(context: Context) = context.startActivity(
    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
)

/** Die Texte der Vorab-Karte für [need]; bei [PermissionStance.SETTINGS] führt sie in die Einstellungen. */
fun primerCopy(need: PermissionNeed, stance: PermissionStance): PrimerCopy {
    // The SETTINGS stance changes only the body text and the action for location and gallery. The
    // location-services card has fixed texts whatever the stance.
    val settings = stance == PermissionStance.SETTINGS
    val action = if (settings) R.string.record_permission_settings else R.string.record_permission_allow
    return when (need) {
        // PrimerCopy receives the title, the body, a list of further lines and the action label,
        // in that order.
        PermissionNeed.LOCATION -> PrimerCopy(
            R.string.record_permission_location_title,
            if (settings) R.string.record_permission_location_denied else R.string.record_permission_location_text,
            listOf(R.string.record_permission_location_when, R.string.record_permission_location_where, R.string.record_permission_location_background),
            action,
        )
        PermissionNeed.GALLERY -> PrimerCopy(
            R.string.record_permission_gallery_title,
            if (settings) R.string.record_permission_gallery_denied else R.string.record_permission_gallery_text,
            listOf(R.string.record_permission_gallery_window, R.string.record_permission_gallery_visibility, R.string.record_permission_gallery_revoke),
            action,
        )
        PermissionNeed.LOCATION_SERVICES -> PrimerCopy(
            R.string.record_permission_gps_title, R.string.record_permission_gps_text, emptyList(), R.string.record_permission_gps_action,
        )
    }
}
