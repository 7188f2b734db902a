package app.soldaria.importing

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class IncomingGpxTest {
    private val send = "android.intent.action.SEND"
    private val view = "android.intent.action.VIEW"

    @Test
    fun gpxByTypeOrByName() {
        assertEquals(ImportWish.File("content://a/1"), incomingGpx(send, "Application/GPX+XML; charset=UTF-8", null, "content://a/1"))
        assertEquals(ImportWish.File("content://a/2"), incomingGpx(view, "application/octet-stream", "content://a/2", null, "track.GPX"))
        assertEquals(ImportWish.NotGpx, incomingGpx(send, "image/jpeg", null, "content://a/3", "track.gpx"))
    }

    @Test
    fun fileReferencesAreRefusedAndOthersIgnored() {
        assertEquals(ImportWish.Refused, incomingGpx(view, "application/gpx+xml", "file:///sdcard/t.gpx", null))
        assertNull(incomingGpx(view, "application/gpx+xml", "https://x/t.gpx", null))
        assertNull(incomingGpx("android.intent.action.MAIN", null, null, null))
        assertNull(incomingGpx(send, "application/gpx+xml", null, " "))
    }

    @Test
    fun onlyANewWishRestartsTheImport() {
        val wish = ImportWish.File("content://a/1")
        assertEquals(false, restartsImport(wish, ImportWish.File("content://a/1")))
        assertEquals(true, restartsImport(wish, ImportWish.File("content://a/2")))
    }
}
