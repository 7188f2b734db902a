package app.soldaria.importing

import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ImportRulesTest {
    @Test
    fun mediaTypeExtensionAndId() {
        assertEquals(listOf("photo", "video", null, null), listOf("image/heic", "video/mp4", "application/pdf", null).map(ImportLogic::mediaType))
        assertEquals(listOf("jpg", "mov", null), listOf("image/jpeg", "video/quicktime", "image/x-neu").map(ImportLogic::extension))
        assertEquals("m1", ImportLogic.mediumId(0))
    }

    @Test
    fun takenAtByOffsetThenGpsThenZone() {
        val utc = ZoneOffset.UTC
        val berlin = ZoneId.of("Europe/Berlin")
        fun at(iso: String) = Instant.parse(iso).toEpochMilli()
        // The camera's offset wins over the GPS time and the zone.
        assertEquals(at("2024-06-01T10:00:00Z"), ExifTime.takenAtMs("2024:06:01 12:00:00", "+02:00", at("2024-06-01T05:00:00Z"), utc))
        // Camera 14:00 against GPS 12:01 UTC: two hours ahead.
        assertEquals(at("2024-06-01T12:00:00Z"), ExifTime.takenAtMs("2024:06:01 14:00:00", null, at("2024-06-01T12:01:00Z"), utc))
        // 127 minutes is no whole zone: the zone decides (Berlin in summer, +2).
        assertEquals(at("2024-06-01T12:00:00Z"), ExifTime.takenAtMs("2024:06:01 14:00:00", null, at("2024-06-01T11:53:00Z"), berlin))
        assertNull(ExifTime.takenAtMs("gestern", null, null, utc))
    }
}
