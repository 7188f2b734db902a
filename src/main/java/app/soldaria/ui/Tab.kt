package app.soldaria.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** Ein Eintrag der Tab-Leiste. */
data class Tab(
    val route: String,
    val label: Int,
    val iconSelected: ImageVector,
    val iconUnselected: ImageVector,
    /** false → Tab ist noch nicht bereit. */
    val ready: Boolean = true,
)
