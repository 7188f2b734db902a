package app.soldaria.importing

import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlin.math.abs

/**
 * Bestimmt den absoluten Zeitpunkt eines Galeriefotos.
 *
 * Die Zonenkorrektur kommt von drei Quellen, in dieser Reihenfolge:
 * 1. Der Offset-Tag der Kamera.
 * 2. Der GPS-Zeitstempel (UTC): ergibt die Differenz zur Kamerazeit einen
 *    vollen Offset-Block (ganze Viertelstunden, 2 Min. Puffer), gilt dieser.
 * 3. Die übergebene Zone.
 */
object ExifTime {
    private val format: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy:MM:dd HH:mm:ss")

    fun takenAtMs(
        dateTime: String?,
        offset: String?,
        gpsMs: Long?,
        zone: ZoneId,
    ): Long? {
        val local = dateTime
            ?.trim()
            ?.take(19) // nur yyyy:MM:dd HH:mm:ss auswerten
            ?.let { runCatching { LocalDateTime.parse(it, format) }.getOrNull() }
            ?: return null
        // An explicit camera offset wins over both the GPS check and the passed zone.
        parseOffset(offset)?.let { return local.toInstant(it).toEpochMilli() }
        // Kamerazeit als UTC gelesen gegen die GPS-Zeit abgleichen
        if (gpsMs != null && gpsMs > 0) {
            val naiveMs = local.toInstant(ZoneOffset.UTC).toEpochMilli()
            offsetFromGps(naiveMs, gpsMs)?.let { return naiveMs - it * 60_000L }
        }
        return local.atZone(zone).toInstant().toEpochMilli()
    }

    /**
     * Leitet aus der Differenz zwischen Kamerazeit und GPS-Zeit einen
     * Zonen-Offset in Minuten ab (ganze Viertelstunden, höchstens 2 Minuten
     * Abweichung); null, wenn keiner passt.
     */
    fun offsetFromGps(naiveMs: Long, gpsMs: Long): Int? {
        val abweichungMinuten = (naiveMs - gpsMs) / 60_000.0
        // Accepts offsets from -12:00 to +14:00, plus the 2-minute buffer.
        if (abweichungMinuten < -12 * 60 - 2 || abweichungMinuten > 14 * 60 + 2) return null
        // Example: camera 14:00 read as UTC, GPS 12:01 UTC gives 119 minutes. That rounds to 120,
        // is within 2 minutes, so the offset is +120.
        val ganzzonig = (Math.round(abweichungMinuten / 15).toInt()) * 15
        // 2 Minuten Puffer zwischen GPS-Fix und Auslösen
        if (abs(abweichungMinuten - ganzzonig) > 2) return null
        return ganzzonig
    }

    /** Versteht ±HH:MM aus den OffsetTime-Tags; null sonst. */
    fun parseOffset(raw: String?): ZoneOffset? {
        val match = Regex("""^([+-])(\d{2}):(\d{2})$""").find(raw?.trim() ?: "") ?: return null
        val minuten = match.groupValues[2].toInt() * 60 + match.groupValues[3].toInt()
        // Offsets über 14:00 werden verworfen.
        if (minuten > 840) return null
        return ZoneOffset.ofTotalSeconds((if (match.groupValues[1] == "-") -minuten else minuten) * 60)
    }
}
