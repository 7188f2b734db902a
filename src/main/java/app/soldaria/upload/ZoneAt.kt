package app.soldaria.upload

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Zone an der Position abfragen (ueber [zoneHttp]). Liefert null, wenn
 * der Server keine Zone meldet oder der Abruf scheitert.
 */
suspend fun ApiClient.zoneAt(lat: Double, lng: Double): String? {
    return try {
        withContext(Dispatchers.IO) {
            val latStr = String.format(Locale.ROOT, "%.5f", lat)
            val lngStr = String.format(Locale.ROOT, "%.5f", lng)
            val pfad = "/api/zone?lat=$latStr&lng=$lngStr"
            val antwort = ausfuehren(
                autorisiert(pfad).get().build(),
                zoneHttp,
            )
            antwort["zone"]?.jsonPrimitive?.contentOrNull
        }
    } catch (_: ApiError) {
        null
    } catch (_: Exception) {
        null
    }
}
