package app.soldaria.ui

/** Ein Filterwert mit der Anzahl der Touren, die diesen Wert tragen. */
data class TourFacet(val value: String, val count: Int)
