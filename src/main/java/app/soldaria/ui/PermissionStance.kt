package app.soldaria.ui

/**
 * Grundhaltung eines Berechtigungs-Schritts: [GRANTED] bereits erteilt, [PRIMER] noch zu erfragen,
 * [SETTINGS] nur noch über die Einstellungen erteilbar.
 */
enum class PermissionStance { GRANTED, PRIMER, SETTINGS }
