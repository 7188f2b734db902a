package app.soldaria.ui

/**
 * Wählbarer Filterzustand: leere Mengen heißen "alle".
 * Mehrere gewählte Länder sind ein *Oder*, ebenso mehrere Verkehrsmittel;
 * Land und Verkehrsmittel zusammen müssen beide passen.
 */
data class TourFilter(
    val countries: Set<String> = emptySet(),
    val modes: Set<String> = emptySet(),
    val sort: TourSort = TourSort.NEWEST,
) {
    /**
     * Only chosen countries and modes count; the sort choice never adds to it.
     */
    val activeCount get() = countries.size + modes.size
}
