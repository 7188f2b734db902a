/*
 * Stores, in a private SharedPreferences file, the version code for which news was last handled
 * and the date of the newest news seen. Every read, and every write that carries a date, copies
 * that date into newsSeen. A stored version of 0 or a missing one is read back as null.
 */
package app.soldaria.update

import android.content.Context

private const val KEY_INSTALLED = "installed"
private const val KEY_LAST_OPENED = "lastOpened"

/**
 * Merkt sich, für welche Version die Neuigkeiten zuletzt behandelt wurden und das Datum der neuesten
 * gesehenen; gibt das Datum an [newsSeen] weiter.
 */
class NewsMemory(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("soldaria-news", Context.MODE_PRIVATE)

    /** (Version, zuletzt gesehenes Datum); beide null vor dem ersten Start. */
    fun read(): Pair<Long?, String?> {
        val lastOpened = prefs.getString(KEY_LAST_OPENED, null)
        newsSeen.value = lastOpened
        // getLong falls back to 0 and takeIf turns any value that is not positive into null, so
        // newsStep sees a first start.
        return prefs.getLong(KEY_INSTALLED, 0L).takeIf { it > 0L } to lastOpened
    }

    /** [lastOpened] null behält das gespeicherte Datum. */
    fun write(versionCode: Long, lastOpened: String?) {
        val edit = prefs.edit().putLong(KEY_INSTALLED, versionCode)
        if (lastOpened != null) {
            edit.putString(KEY_LAST_OPENED, lastOpened)
            newsSeen.value = lastOpened
        }
        edit.apply()
    }
}

/** Ungelesene Neuigkeiten mit dem Speicher, der sie als gesehen vermerkt. */
class UnreadNews(val entries: List<NewsEntry>, val memory: NewsMemory)
