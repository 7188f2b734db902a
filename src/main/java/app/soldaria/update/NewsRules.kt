/*
 * Decides per app start whether news is seeded, skipped or fetched, and keeps only entries newer
 * than the stored date. Dates are compared as plain strings, which orders ISO dates of one format
 * by time; an entry equal to seenDate is left out.
 */
package app.soldaria.update

/** Eine Neuigkeit: ISO-Datum, Bildpfad unter der Server-Adresse, Titel, optional ein Satz dazu. */
data class NewsEntry(val date: String, val thumb: String, val title: String, val summary: String?)

enum class NewsStep { SEED, SKIP, FETCH }

/**
 * Beim ersten Start wird nur das Datum gesetzt (SEED), so dass ältere Neuigkeiten nie erscheinen;
 * nach einem Update wird geholt (FETCH); sonst nichts.
 */
fun newsStep(current: Long, installed: Long?, lastOpened: String?): NewsStep = when {
    installed == null || lastOpened == null -> NewsStep.SEED
    // An installed code equal to or above current, for example 5 against 5, means no update has
    // happened since the last run.
    installed >= current -> NewsStep.SKIP
    else -> NewsStep.FETCH
}

/** Neuigkeiten nach [seenDate], neueste zuerst. */
fun freshNews(entries: List<NewsEntry>, seenDate: String): List<NewsEntry> =
    entries.filter { it.date > seenDate }.sortedByDescending { it.date }
