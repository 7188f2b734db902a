/*
 * Checks under Robolectric that the packaged resources resolve in the app's default German
 * strings. It covers a string read by its R id, every tour type's icon, the upload issue texts
 * with their arguments, and the gallery backfill messages. Each !! fails the test when a helper
 * returns no text where one is required.
 */
package app.soldaria

import app.soldaria.data.TourType
import app.soldaria.gallery.backfillMessage
import app.soldaria.ui.resolve
import app.soldaria.upload.TourIssue
import app.soldaria.upload.tourIssueText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun packagedStringIsReadByItsRJavaId() {
        assertEquals("de", context.getString(R.string.shared_language_tag))
    }

    @Test
    fun tourTypesIssuesAndBackfillMessagesResolve() {
        // Every TourType entry must name a drawable that exists.
        TourType.entries.forEach { assertNotNull(context.getDrawable(it.iconRes)) }
        assertEquals("Upload hängt fest (20 min)", tourIssueText(TourIssue.STUCK.store("20 min"))!!.resolve(context))
        // STUCK stored without its argument produces no text.
        assertNull(tourIssueText(TourIssue.STUCK.store()))
        // Each issue is stored with as many "1" arguments as it declares and must still resolve to
        // a text.
        TourIssue.entries.forEach { tourIssueText(it.store(*Array(it.args) { "1" }))!!.resolve(context) }
        // A count of zero gives no message at all.
        assertNull(backfillMessage(0, false))
        assertEquals("2 Videos aus deiner Galerie passen zu dieser Tour", backfillMessage(2, false, 2)!!.resolve(context))
        assertEquals("3 Fotos und Videos ergänzt", backfillMessage(3, true, 1)!!.resolve(context))
        // Every combination of the auto flag and a third argument of 0 or 1 must resolve for a
        // count of one.
        listOf(true, false).forEach { auto -> (0..1).forEach { backfillMessage(1, auto, it)!!.resolve(context) } }
    }
}
