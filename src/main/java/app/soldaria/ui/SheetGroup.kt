package app.soldaria.ui

/** A group is a titled set of options with one interaction pattern. */
data class SheetGroup(
    val id: String,
    val choice: SheetChoice,
    val options: List<SheetOption>,
    /** Optional caption for the group; null when there is none. */
    val label: String? = null,
)
