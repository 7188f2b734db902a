package app.soldaria.ui

import androidx.compose.ui.unit.Dp

/** Ein Element des Skeletts: Art, Lage und Größe, Rundung und Phase. */
data class SkeletonPiece(
    val kind: PieceKind,
    val left: Dp, val top: Dp, val width: Dp, val height: Dp, val radius: Dp,
    val phase: Float,
)
