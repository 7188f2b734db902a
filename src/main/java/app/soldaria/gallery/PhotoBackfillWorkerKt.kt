package app.soldaria.gallery

/**
 * This counts runs, not retries. A value of 4 means the fourth run is the first to report.
 */
private const val MAX_ATTEMPTS_BEFORE_NOTICE = 4
