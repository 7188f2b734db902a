/*
 * Groups a title, body text, list of points and action as Int values.
 */
package app.soldaria.ui

data class PrimerCopy(
    val title: Int,
    val text: Int,
    val points: List<Int>,
    val action: Int,
)
