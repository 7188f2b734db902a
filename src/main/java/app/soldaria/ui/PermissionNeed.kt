package app.soldaria.ui

/** Welche Berechtigung der Schritt-Block anfragt. */
enum class PermissionNeed { LOCATION, GALLERY, LOCATION_SERVICES }
