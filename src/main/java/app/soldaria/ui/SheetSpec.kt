package app.soldaria.ui

/**
 * Form eines Klärungssheets: Gruppen plus optionale Bestätigung, Zurücksetzen, Hinweis,
 * Freitextfeld und Untertitel.
 */
data class SheetSpec(
    val title: String,
    val groups: List<SheetGroup>,
    val confirmLabel: String? = null,
    val confirmEnabled: Boolean = true,
    val resetLabel: String? = null,
    val note: String? = null,
    val textField: SheetTextField? = null,
    val subtitle: String? = null,
) {
    /**
     * Gibt es in [selected] irgendwo eine konkrete (nicht neutrale) Wahl?
     */
    fun hasChoice(selected: Map<String, Set<String>>): Boolean = groups.any { group ->
        val ids = selected[group.id].orEmpty()
        group.options.any { it.id in ids && !it.neutral }
    }
}
