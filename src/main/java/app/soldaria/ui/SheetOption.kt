/*
 * One selectable entry of a sheet group; only id and label lack defaults.
 */
package app.soldaria.ui

data class SheetOption(
    val id: String,
    val label: String,
    val count: Int? = null,
    val neutral: Boolean = false,
    val separated: Boolean = false,
    val locked: String? = null,
    val icon: String? = null,
    val danger: Boolean = false,
    val detail: String? = null,
)
