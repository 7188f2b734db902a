package app.soldaria.upload

import java.io.InputStream

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody

import okio.BufferedSink
import okio.source

/**
 * Medieninhalt als Request-Rumpf: wird beim Senden aus [oeffne]
 * gestreamt statt in den Arbeitsspeicher geladen; Laenge aus [length].
 */
internal class UploadBody(
    private val length: Long,
    private val oeffne: () -> InputStream,
) : RequestBody() {
    override fun contentType(): MediaType? = "application/octet-stream".toMediaType()
    override fun contentLength(): Long = length
    override fun writeTo(senke: BufferedSink) {
        oeffne().use { senke.writeAll(it.source()) }
    }
}
