/*
 * Seven plain enum constants, COVER to PANEL, carrying no data.
 */
package app.soldaria.ui

enum class PieceKind { COVER, AVATAR, LINE, CHIP, TILE, ROW, PANEL }
