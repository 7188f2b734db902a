package app.soldaria.ui

import app.soldaria.SoldariaApp

/** Merkt in den Einstellungen, dass nach der Galerie-Berechtigung gefragt wurde. */
suspend fun askGalleryPermission(app: SoldariaApp) {
    // Only records that the ask happened; no system dialog is shown here.
    app.settings.markPermissionAsked(permissionKey(PermissionNeed.GALLERY))
}
