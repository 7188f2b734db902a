package app.soldaria.ui

/** Alle belegten Land-/Verkehrsmittel-Facetten über die ganze Liste — Grundlage der Filterleiste. */
data class TourFacets(
    val countries: List<TourFacet> = emptyList(),
    val modes: List<TourFacet> = emptyList(),
) {
    /**
     * Lohnt die Filterleiste überhaupt? Mit nur einem Land und einem Verkehrsmittel gäbe es nichts zu
     * filtern.
     */
    val filterable: Boolean get() = countries.size >= 2 || modes.size >= 2
}
