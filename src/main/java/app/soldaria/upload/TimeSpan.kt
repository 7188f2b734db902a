/*
 * Pairs a start and an end time, both in milliseconds, compared by value.
 */
package app.soldaria.upload

data class TimeSpan(
    val startMs: Long,
    val endMs: Long,
)
