/*
 * Checks which upload statuses end for good and the error text stored for a failed upload.
 */
package app.soldaria.upload

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class UploadErrorTest {
    @Test
    fun clientErrorsAreFinalServerErrorsRetry() {
        listOf(400, 401, 403, 413).forEach { assertTrue(isFinalUploadError(it)) }
        listOf(404, 429, 500, 503).forEach { assertFalse(isFinalUploadError(it)) }
    }

    @Test
    fun errorTextPrefersSessionThenServerThenStatus() {
        assertEquals(TourIssue.SESSION_EXPIRED.store(), uploadErrorText(401, "denied"))
        assertEquals("too large", uploadErrorText(413, "too large"))
        // A blank detail falls back to a status text: key, unit separator, status.
        assertEquals("soldaria/HTTP_STATUS\u001F500", uploadErrorText(500, " "))
    }
}
