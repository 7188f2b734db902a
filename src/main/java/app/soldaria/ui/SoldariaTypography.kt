/*
 * Defines the app font family from four bundled weights, and a Material 3 Typography that uses it
 * for every text style.
 */
package app.soldaria.ui

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import app.soldaria.R

/** Outfit in den vier Schnitten, die die App nutzt. */
val sans = FontFamily(
    Font(R.font.outfit_regular, FontWeight.Normal),
    Font(R.font.outfit_medium, FontWeight.Medium),
    Font(R.font.outfit_semibold, FontWeight.SemiBold),
    Font(R.font.outfit_bold, FontWeight.Bold),
)

/**
 * Keeps every other attribute of the style and swaps only the family.
 */
private fun TextStyle.sans() = copy(fontFamily = sans)

// Material-3-Größen, alle in Outfit.
val soldariaTypography: Typography = Typography().run {
    // run on a default Typography supplies the Material 3 sizes; each of the fifteen styles is
    // copied with the font swapped, so sizes, weights and spacing stay the defaults.
    Typography(
        displayLarge = displayLarge.sans(), displayMedium = displayMedium.sans(), displaySmall = displaySmall.sans(),
        headlineLarge = headlineLarge.sans(), headlineMedium = headlineMedium.sans(), headlineSmall = headlineSmall.sans(),
        titleLarge = titleLarge.sans(), titleMedium = titleMedium.sans(), titleSmall = titleSmall.sans(),
        bodyLarge = bodyLarge.sans(), bodyMedium = bodyMedium.sans(), bodySmall = bodySmall.sans(),
        labelLarge = labelLarge.sans(), labelMedium = labelMedium.sans(), labelSmall = labelSmall.sans(),
    )
}
