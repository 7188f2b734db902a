package app.soldaria.importing

/**
 * Ein ausstehender Importwunsch.
 */
sealed interface ImportWish {
    /** Zu importierende Datei als URI. */
    data class File(val uri: String) : ImportWish
    /** Die Datei ist kein GPX. */
    data object NotGpx : ImportWish
    /** Der Import wurde abgelehnt. */
    data object Refused : ImportWish
}
