package app.soldaria.ui

import android.webkit.WebResourceResponse

/**
 * Keeps the body as bytes, so each response() call gets a fresh stream.
 */
internal data class Fetched(
    val bytes: ByteArray,
    val mimeType: String,
    val encoding: String?,
    val code: Int,
    val reason: String,
    val headers: Map<String, String>,
) {
    /** Builds the WebView response; the body defaults to the fetched bytes. */
    fun response(body: ByteArray = bytes) =
        WebResourceResponse(mimeType, encoding, code, reason, headers, body.inputStream())
}
