/*
 * These Robolectric tests check the app's formatting with the test application's resources, whose
 * expected texts are German. They cover how AppFormats renders numbers, distances and elevations
 * for a language and unit system, and how the widget's state line picks its text. They also check
 * that plurals get the count as a format argument, and how errors turn into UiText.
 */
package app.soldaria.ui

import app.soldaria.R
import app.soldaria.data.TourType
import app.soldaria.upload.ApiError
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppFormatsTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun metricInGermanAndImperialInEnglish() {
        val de = AppFormats.of(languageTag = "de", unitSystem = null)
        // 12 345 m is 12.3 km. German uses a decimal comma and a dot for thousands.
        assertEquals("12,3 km", de.distance(12_345.0))
        assertEquals("1.234.567", de.number(1_234_567, 0))
        assertEquals("812 m", "${de.number(de.elevationValue(812.4), 0)} ${de.elevationUnit}")
        val en = AppFormats.of(languageTag = "en", unitSystem = "imperial")
        // 4.02336 km divided by 1.609344 km per mile gives exactly 2.5 mi.
        assertEquals("2.5 mi", en.distanceKm(4.02336))
        // 304.8 m divided by 0.3048 m per foot gives 1000 ft, written with an English thousands
        // comma.
        assertEquals("1,000 ft", "${en.number(en.elevationValue(304.8), 0)} ${en.elevationUnit}")
    }

    @Test
    fun widgetStateLineNamesAChosenTourType() {
        // MIXED has no name of its own, so the line falls back to the generic recording text.
        // HIKE's name replaces that text.
        fun line(type: TourType) = stateLabel(namedTourType(type)?.let(context::getString)).resolve(context)
        assertEquals("Aufnahme läuft", line(TourType.MIXED))
        assertEquals("Wandern", line(TourType.HIKE))
    }

    @Test
    fun pluralTakesTheCountAsArgument() {
        assertEquals("Noch ein Zeichen", UiText.Plural(R.plurals.record_password_more_chars, 1).resolve(context))
        assertEquals("Noch 3 Zeichen", UiText.Plural(R.plurals.record_password_more_chars, 3).resolve(context))
    }

    @Test
    fun userMessageShowsServerDetailOrOfflineElseFallback() {
        val fallback = R.string.record_recording_active
        // A 409 with a message shows the server's text as it is. A 500 with an empty message gets
        // the fallback. An IOException means offline, and any other exception gets the fallback.
        assertEquals(UiText.Raw("E-Mail vergeben"), ApiError(409, "E-Mail vergeben").userMessage(fallback))
        assertEquals(UiText.of(fallback), userMessage(ApiError(500, ""), fallback))
        assertEquals(UiText.of(R.string.record_error_offline), IOException("no route").userMessage(fallback))
        assertEquals(UiText.of(fallback), userMessage(IllegalStateException(), fallback))
    }
}
