/*
 * Disk cache for web responses: each entry is a body file named by the SHA-256 hex of the
 * normalized URL, plus a .meta text file holding the MIME type, the encoding and the headers. get
 * reads both files synchronously and touches the body's modification time. put writes on the
 * writer thread, first the body through a temp file and then the metadata. A shared byte counter
 * is measured lazily, and once it exceeds maxBytes, trim deletes the least recently touched
 * bodies.
 */
package app.soldaria.ui

import android.util.Log
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

/**
 * The default limit is 24 shl 20 = 25,165,824 bytes, and the single-thread daemon executor runs
 * puts one after another.
 */
class WebCache(
    private val dir: File,
    private val maxBytes: Long = 24L shl 20,
    private val writer: Executor =
        Executors.newSingleThreadExecutor { r -> Thread(r, "web-cache").apply { isDaemon = true } },
) {
    // -1: Größe noch nicht gemessen
    private val bytes = AtomicLong(-1)

    init { runCatching { dir.mkdirs() } }

    // Example: "p?head=56&x=1" and "p?x=1&head=56" both normalize to "p?x=1", so they share one
    // entry.
    private fun key(url: String) = MessageDigest.getInstance("SHA-256")
        .digest(normalize(url).toByteArray()).joinToString("") { "%02x".format(it) }

    // head- und foot-Parameter fallen aus dem Schlüssel heraus
    private fun normalize(url: String) =
        url.replace(Regex("(?<=[?&])(head|foot)=\\d+(&|$)"), "").trimEnd('?', '&')

    private fun bodyFile(url: String) = File(dir, key(url))
    private fun metaFile(url: String) = File(dir, "${key(url)}.meta")

    fun get(url: String): CachedResponse? {
        val body = bodyFile(url)
        val meta = metaFile(url)
        if (!body.isFile || !meta.isFile) return null
        val lines = runCatching { meta.readLines() }.getOrElse { return null }
        if (lines.isEmpty()) return null
        // Refreshing the timestamp makes trim evict entries by their last use, not by their write
        // time.
        runCatching { body.setLastModified(System.currentTimeMillis()) }
        return CachedResponse(
            body = body,
            mimeType = lines[0].ifBlank { "application/octet-stream" },
            encoding = lines.getOrNull(1)?.ifBlank { null },
            headers = lines.drop(2).mapNotNull { line ->
                val i = line.indexOf(':')
                // Each line is split at its first colon, and lines without a colon or starting
                // with one are skipped.
                if (i <= 0) null else line.substring(0, i).trim() to line.substring(i + 1).trim()
            }.toMap(),
        )
    }

    fun put(url: String, body: ByteArray, mimeType: String, encoding: String?, headers: Map<String, String> = emptyMap()) {
        writer.execute {
            runCatching {
                val tmp = File(dir, "${key(url)}.tmp")
                tmp.writeBytes(body)
                // The rename lets the body file appear only once it is fully written.
                if (!tmp.renameTo(bodyFile(url))) {
                    tmp.delete()
                    return@execute
                }
                // The metadata is separated by newlines, so a CR or LF inside a header would break
                // the line layout.
                val safe = headers.filter { '\r' !in (it.key + it.value) && '\n' !in (it.key + it.value) }
                val noMeta = listOf(mimeType, encoding.orEmpty()) + safe.map { "${it.key}: ${it.value}" }
                metaFile(url).writeText(noMeta.joinToString("\n"))
                // The first put measures every file, metadata included, and later puts add only
                // the body size.
                val sum = bytes.updateAndGet { if (it < 0) messen() else it + body.size }
                if (sum > maxBytes) trim()
            }.onFailure { Log.w("SoldariaWebCache", "konnte nicht ablegen: $url", it) }
        }
    }

    private fun messen(): Long = dir.listFiles()?.filter { it.isFile }?.sumOf { it.length() } ?: 0

    fun clear() {
        runCatching { dir.listFiles()?.forEach { it.delete() } }
        bytes.set(0)
    }

    // Älteste Einträge löschen, bis die Grenze wieder eingehalten ist
    private fun trim() {
        val alle = dir.listFiles() ?: return
        val texte = alle.filter { it.isFile && !it.name.endsWith(".meta") }
        var sum = texte.sumOf { it.length() }
        for (body in texte.sortedBy { it.lastModified() }) {
            if (sum <= maxBytes) break
            sum -= body.length()
            body.delete()
            File(body.path + ".meta").delete()
        }
        // trim counted only the non-.meta files, so the counter is measured again over all files.
        bytes.set(messen())
    }
}
