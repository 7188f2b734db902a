package app.soldaria.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** Hinweis mit Symbol, Farbe und Text. */
internal data class Notice(val icon: ImageVector, val color: Color, val text: String)
