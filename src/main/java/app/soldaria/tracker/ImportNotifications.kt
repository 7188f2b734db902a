/*
 * Posts the notifications for tracker imports on one shared channel. On a push,
 * notifyPendingImports fetches the finished imports without acknowledging them, shows a result
 * built by describeTours and starts a photo backfill for each tour. The backfill reports through
 * showProgress and hideProgress. The result and the progress each have their own fixed id, so a
 * new result replaces the old one and each progress update replaces the last.
 */
package app.soldaria.tracker

import android.content.Context
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.soldaria.R
import app.soldaria.SoldariaApp
import app.soldaria.gallery.PhotoBackfillWorker
import app.soldaria.upload.TrackerImport
import app.soldaria.upload.trackerPendingImports

/** Kanal für neue Tracker-Touren und die Foto-Ergänzung. */
private const val CHANNEL_IMPORTS = "imports"

/** Die Ergebnis-Meldung ersetzt die vorige; der Fortschritt steht für sich. */
private const val NOTIFY_IMPORT = 0x1F0
private const val NOTIFY_PROGRESS = 0x1F1

/**
 * Ein Push meldet fertige Importe: die neuen Touren melden und je Tour die
 * Foto-Ergänzung einreihen. Gesehen sind die Importe erst, wenn der Worker sie meldet.
 */
suspend fun notifyPendingImports(app: SoldariaApp) {
    // Without a signed-in account nothing is fetched.
    if (!app.settings.currentAccount().loggedIn) return
    // Offline or refused: the next push asks again.
    val fertig = runCatching { app.apiClient.trackerPendingImports(quittieren = false) }
        .getOrNull().orEmpty().filter { it.tourId != null }
    // Any fetch failure becomes an empty list, which describeTours answers with null, ending the
    // call here; no photo count is passed, so the extra line is null.
    val (title, extra) = describeTours(app, fertig) ?: return
    showImportNotification(app, title, extra)
    // The filter above ensures every tourId is set here, and backfills start even when the
    // notification was not shown.
    fertig.forEach { PhotoBackfillWorker.start(app, it.tourId!!, it.id) }
}

/**
 * Titel (Zahl der neuen Touren) und Zusatzzeile (ergänzte Fotos, nur bei [photos] > 0)
 * einer Import-Meldung; null, wenn kein Eintrag eine Tour hat.
 */
fun describeTours(context: Context, imports: List<TrackerImport>, photos: Int = 0): Pair<String, String?>? {
    val touren = imports.count { it.tourId != null }
    // Entries without a tour are not counted, and with none there is nothing to report.
    if (touren == 0) return null
    val res = context.resources
    return res.getQuantityString(R.plurals.record_tracker_new_tours, touren, touren) to
        if (photos > 0) res.getQuantityString(R.plurals.record_notify_import_photos, photos, photos) else null
}

/** Fortschritt der Foto-Ergänzung unter [title]. */
fun showProgress(context: Context, title: String, done: Int, total: Int) {
    // When done is 0, a start text is shown instead of "0 of total".
    val text = if (done == 0) context.getString(R.string.record_notify_backfill_start)
    else context.getString(R.string.record_notify_backfill_progress, done, total)
    // Ongoing keeps the progress from being swiped away, and only the first post alerts.
    NotificationManagerCompat.from(context).notify(
        NOTIFY_PROGRESS,
        meldung(context, title, text).setProgress(total, done, false).setOngoing(true).setOnlyAlertOnce(true).build(),
    )
}

fun hideProgress(context: Context) = NotificationManagerCompat.from(context).cancel(NOTIFY_PROGRESS)

/** Zeigt die Import-Meldung; false, wenn Mitteilungen abgeschaltet sind. */
fun showImportNotification(context: Context, title: String, extra: String?): Boolean {
    val manager = NotificationManagerCompat.from(context)
    // With notifications switched off, nothing is posted.
    if (!manager.areNotificationsEnabled()) return false
    manager.notify(NOTIFY_IMPORT, meldung(context, title, extra).setAutoCancel(true).build())
    return true
}

private fun meldung(context: Context, title: String, text: String?): NotificationCompat.Builder {
    // The channel is registered on every build; registering an existing id again does not reset
    // the user's settings for it.
    NotificationManagerCompat.from(context).createNotificationChannel(
        NotificationChannelCompat.Builder(CHANNEL_IMPORTS, NotificationManagerCompat.IMPORTANCE_DEFAULT)
            .setName(context.getString(R.string.record_channel_imports))
            .setDescription(context.getString(R.string.record_channel_imports_hint))
            .build(),
    )
    return NotificationCompat.Builder(context, CHANNEL_IMPORTS)
        .setSmallIcon(android.R.drawable.stat_sys_download_done)
        .setContentTitle(title)
        .setContentText(text)
}
