package app.soldaria.ui

/**
 * Die Bögen, die die Tourenliste öffnet: Filter und Sortierung.
 */
enum class ToursSheet {
    /**
     * Only one of these sheets is meant per enum value.
     */
    FILTER,
    SORT,
}
