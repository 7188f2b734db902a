/*
 * Converts metre values into the account's unit system and formats them in the app's locale.
 * Screens read one shared instance through LocalFormats. A distance goes through distanceValue and
 * then number with one decimal, so the unit choice and the separators are decided in one place.
 */
package app.soldaria.ui

import androidx.compose.runtime.staticCompositionLocalOf
import java.text.NumberFormat
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/**
 * Zahlen, Einheiten und Daten in der Sprache der App und im Maßsystem des Kontos
 * (`imperial`: Meilen und Fuß, sonst Kilometer und Meter).
 */
class AppFormats(val locale: Locale, val imperial: Boolean) {
    val distanceUnit = if (imperial) "mi" else "km"
    val elevationUnit = if (imperial) "ft" else "m"
    val mediumDate: DateTimeFormatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale)
    val longDate: DateTimeFormatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG).withLocale(locale)

    /** Exactly [decimals] fraction digits, with the locale's separators. */
    fun number(value: Number, decimals: Int): String = NumberFormat.getNumberInstance(locale).apply {
        minimumFractionDigits = decimals
        maximumFractionDigits = decimals
    }.format(value)

    /**
     * Divides metres into miles or kilometres: 5000 m gives 5000 / 1609.344 ≈ 3.107, which
     * distance prints as 3.1 mi, or 5000 / 1000 = 5.0 km.
     */
    fun distanceValue(m: Double): Double = if (imperial) m / 1609.344 else m / 1000
    /**
     * For imperial, 100 m / 0.3048 ≈ 328.1 ft. For metric, the metres pass through unchanged.
     */
    fun elevationValue(m: Double): Double = if (imperial) m / 0.3048 else m
    fun distance(m: Double): String = "${number(distanceValue(m), 1)} $distanceUnit"
    fun distanceKm(km: Double): String = distance(km * 1000)

    companion object {
        /** Any unit system other than "imperial", including none chosen yet, is metric. */
        fun of(languageTag: String, unitSystem: String?): AppFormats =
            AppFormats(Locale.forLanguageTag(languageTag), unitSystem == "imperial")
    }
}

/** Provided by MainActivity from the account's language and units. */
val LocalFormats = staticCompositionLocalOf { AppFormats(Locale.getDefault(), false) }
