package app.soldaria.upload

/**
 * Client-4xx replies that the worker treats as final instead of retrying: a malformed
 * body (400), an expired login (401), rejected credentials/permissions (403), an
 * oversized GPX (413).
 */
fun isFinalUploadError(status: Int): Boolean =
  status in setOf(400, 401, 403, 413)

/**
 * The error text stored for a failed upload.
 *
 * A 401 always maps to an expired session.  Otherwise the server's own text wins when
 * it is not blank; failing that, the bare status is stored.
 */
fun uploadErrorText(status: Int, serverText: String?): String =
  if (status == 401) TourIssue.SESSION_EXPIRED.store() else serverText?.ifBlank { null }
    ?: TourIssue.HTTP_STATUS.store(status.toString())
