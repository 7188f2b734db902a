package app.soldaria.ui

/** Was die Kopfzeile anzeigt und anbietet. */
data class HeaderState(
    val count: Int = 0,
    val total: Int = 0,
    val filters: Int = 0,
    val filterable: Boolean = false,
    val sortable: Boolean = false,
    val reported: Boolean = false,
)
