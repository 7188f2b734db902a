package app.soldaria.ui

/**
 * A live sheet: the resolved spec plus the user's in-progress selections (option ids per group
 * id) and its text. [withPick] applies one tap on an option.
 */
data class BridgeSheet(
    val id: String,
    val spec: SheetSpec,
    val selected: Map<String, Set<String>>,
    val text: String = "",
) {
    fun withPick(groupId: String, optionId: String): BridgeSheet {
        // An unknown group id returns the sheet unchanged.
        val group = spec.groups.find { it.id == groupId } ?: return this
        val cur = selected[groupId] ?: emptySet()
        val next = when (group.choice) {
            // Re-tapping a selected option keeps it selected.
            SheetChoice.ACTION, SheetChoice.SINGLE -> setOf(optionId)
            // MULTI toggles the tapped option.
            SheetChoice.MULTI -> if (optionId in cur) cur - optionId else cur + optionId
        }
        // Other groups' selections are left untouched.
        return copy(selected = selected + (groupId to next))
    }
}
