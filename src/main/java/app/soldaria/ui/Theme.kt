/*
 * Defines the app's colour palette, a dark Material 3 colour scheme built from it, the corner
 * shapes, and the SoldariaTheme composable that applies scheme, shapes and soldariaTypography to
 * its content. The composable uses only the dark scheme, with no light variant or system switch.
 * The public colours can also be used directly by screens outside MaterialTheme.colorScheme.
 */
package app.soldaria.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Grundfarben
val Sun = Color(0xFFF59E0B)
val Coral = Color(0xFFFF6F52)
val Ink = Color(0xFFF2EDE3)

// Dunkle Flächen
val Night = Color(0xFF06080C)
val NightBg = Color(0xFF090C11)
val NightSurface = Color(0xFF111722)
/**
 * Ink with alpha 0xA3 (163 of 255, about 64 %), so muted text keeps Ink's hue but recedes against
 * the dark surfaces.
 */
val Muted = Color(0xA3F2EDE3)
val OnCta = Color(0xFF1A1206)

val ShadowColor = Color(0xFF02050A)

// Status-Akzente
val Danger = Color(0xFFE5484D)
val Warning = Color(0xFFE8A13C)
val Success = Color(0xFF3ECF8E)

/** Akzent-Verlauf von Sun nach Coral. */
val PrimaryGradient: Brush = Brush.linearGradient(listOf(Sun, Coral))

/**
 * Disabled colours are derived from Ink at 12 % and 50 % alpha, so they follow any change to Ink.
 */
val ButtonDisabled = Ink.copy(alpha = 0.12f)
val OnButtonDisabled = Ink.copy(alpha = 0.50f)

/**
 * surfaceTint is transparent, so elevated Material 3 surfaces get no tonal tint overlay. Their
 * depth comes only from the surfaceContainer shades set at the end.
 */
private val DunklesSchema: ColorScheme = darkColorScheme(
    primary = Sun,
    onPrimary = OnCta,
    primaryContainer = Color(0xFF3B2A0F),
    onPrimaryContainer = Color(0xFFFFD9A0),
    inversePrimary = Color(0xFF7A5410),
    secondary = Color(0xFFCBB893),
    onSecondary = OnCta,
    secondaryContainer = Color(0xFF2A2118),
    onSecondaryContainer = Sun,
    tertiary = Color(0xFF8FB2CE),
    onTertiary = Color(0xFF0B131B),
    tertiaryContainer = Color(0xFF1C2A36),
    onTertiaryContainer = Color(0xFFCFE2F2),
    background = Night,
    onBackground = Ink,
    surface = NightBg,
    onSurface = Ink,
    surfaceVariant = Color(0xFF1A212A),
    onSurfaceVariant = Muted,
    surfaceTint = Color.Transparent,
    inverseSurface = Ink,
    inverseOnSurface = Night,
    error = Danger,
    onError = Color(0xFF2A0A0C),
    errorContainer = Color(0xFF3A1618),
    onErrorContainer = Color(0xFFFFC9CB),
    outline = Color(0xFF3C4650),
    outlineVariant = Color(0x14FFFFFF),
    scrim = Color(0xFF000000),
    surfaceContainer = NightSurface,
    surfaceContainerHigh = Color(0xFF161C25),
    surfaceContainerHighest = Color(0xFF1E252F),
    surfaceContainerLow = Color(0xFF0B0F15),
    surfaceContainerLowest = Color(0xFF03060A),
)

// App-Theme: immer das dunkle Schema.
@Composable
fun SoldariaTheme(inhalt: @Composable () -> Unit) {
    // Formen is declared further down, but as a top-level property it is already initialised when
    // this composable runs.
    MaterialTheme(
        colorScheme = DunklesSchema,
        shapes = Formen,
        typography = soldariaTypography,
        content = inhalt,
    )
}

// Eckenradien von klein bis groß.
private val Formen = Shapes(
    extraSmall = RoundedCornerShape(7.dp),
    small = RoundedCornerShape(9.dp),
    medium = RoundedCornerShape(12.dp),
    large = RoundedCornerShape(16.dp),
    extraLarge = RoundedCornerShape(24.dp),
)
