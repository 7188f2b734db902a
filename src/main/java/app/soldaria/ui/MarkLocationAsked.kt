package app.soldaria.ui

import app.soldaria.SoldariaApp

// Records in the settings that the location permission has been asked for.
internal suspend fun markLocationAsked(app: SoldariaApp) {
    // This is the same key resumeInterrupted looks up in askedPermissions.
    app.settings.markPermissionAsked(permissionKey(PermissionNeed.LOCATION))
}
