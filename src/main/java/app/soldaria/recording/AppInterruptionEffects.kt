/*
 * Carries out the interruption decisions on Android. It switches InterruptionReceiver on or off
 * and posts the question notice with open and finish actions. It schedules
 * InterruptionDeadlineWorker for the same deadline, starts the upload worker and removes the
 * notice. The notice id and the unique work name are fixed, so each new question replaces both the
 * previous notice and the previous deadline.
 */
package app.soldaria.recording

import android.annotation.SuppressLint
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import app.soldaria.R
import app.soldaria.SoldariaApp
import app.soldaria.upload.UploadWorker
import java.util.concurrent.TimeUnit

/**
 * Was ein Aufräumlauf in der App bewirkt: die Rückfrage als Benachrichtigung mit Frist, der
 * Empfänger für Neustart und Update, der Upload.
 */
class AppInterruptionEffects(private val app: SoldariaApp) : InterruptionEffects {
    /**
     * Turns the manifest receiver on or off at runtime; while disabled it receives no broadcasts.
     * DONT_KILL_APP keeps the running process alive through the change.
     */
    override fun wake(enabled: Boolean) = app.packageManager.setComponentEnabledSetting(
        ComponentName(app, InterruptionReceiver::class.java),
        if (enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP,
    )

    /** The notice opens the app, where the question is asked again, or finishes the tour; both end at the deadline. */
    override fun ask(fate: InterruptionFate.Ask, nowMs: Long) {
        // Milliseconds left until the deadline. The same value sets the notice timeout and the
        // worker delay, so both end together: a deadline of 90000 and now of 60000 give 30000.
        val left = fate.deadlineMs - nowMs
        // The channel is created on each call, so it exists before the first notice is posted.
        channel(app, CHANNEL_INTERRUPTED, R.string.record_channel_interrupted, R.string.record_channel_interrupted_hint, NotificationManagerCompat.IMPORTANCE_DEFAULT)
        // Both the content tap and the first action open the launcher activity; FLAG_IMMUTABLE
        // prevents the intent from being altered when it is sent.
        val open = PendingIntent.getActivity(app, 0, app.packageManager.getLaunchIntentForPackage(app.packageName), PendingIntent.FLAG_IMMUTABLE)
        // The finish action is a broadcast to InterruptionReceiver with ACTION_FINISH. Its request
        // code 0 does not collide with the activity intent above, because activity and broadcast
        // PendingIntents never match each other.
        val finish = PendingIntent.getBroadcast(
            app, 0,
            Intent(app, InterruptionReceiver::class.java).setAction(InterruptionReceiver.ACTION_FINISH),
            PendingIntent.FLAG_IMMUTABLE,
        )
        // Posted under NOTICE_INTERRUPTED, so a repeated question replaces the earlier notice. The
        // text and first action depend on needsLocation. The notice disappears when tapped or at
        // the deadline.
        app.notify(
            NOTICE_INTERRUPTED,
            NotificationCompat.Builder(app, CHANNEL_INTERRUPTED)
                .setSmallIcon(R.drawable.ic_shortcut_record)
                .setContentTitle(app.getString(R.string.record_interrupted_title))
                .setContentText(app.getString(if (fate.needsLocation) R.string.record_interrupted_location_text else R.string.record_interrupted_text))
                .setContentIntent(open)
                .addAction(0, app.getString(if (fate.needsLocation) R.string.record_interrupted_allow_location else R.string.record_interrupted_resume), open)
                .addAction(0, app.getString(R.string.record_interrupted_finish), finish)
                .setTimeoutAfter(left)
                .setAutoCancel(true)
                .build(),
        )
        // Unanswered, the question is settled by the next triage once the deadline has passed.
        WorkManager.getInstance(app).enqueueUniqueWork(
            DEADLINE_WORK, ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<InterruptionDeadlineWorker>().setInitialDelay(left, TimeUnit.MILLISECONDS).build(),
        )
    }

    override fun upload(tourId: String) = UploadWorker.start(app, tourId)

    /**
     * Removes the notice by the same id that ask posts under.
     */
    override fun quiet() = NotificationManagerCompat.from(app).cancel(NOTICE_INTERRUPTED)

    private companion object {
        const val CHANNEL_INTERRUPTED = "interrupted"
        // Shared by ask and quiet; another notice posted with this id would replace the question.
        const val NOTICE_INTERRUPTED = 3
        // Unique name enqueued with REPLACE, so a newer deadline cancels the pending one.
        const val DEADLINE_WORK = "interruption-deadline"
    }
}

/** Creates the notification channel [id] if it does not exist yet. */
internal fun channel(context: Context, id: String, name: Int, hint: Int, importance: Int = NotificationManagerCompat.IMPORTANCE_LOW) =
    NotificationManagerCompat.from(context).createNotificationChannel(
        NotificationChannelCompat.Builder(id, importance)
            .setName(context.getString(name))
            .setDescription(context.getString(hint))
            .build(),
    )

/**
 * Extension that lets any Context post through NotificationManagerCompat; posting an id again
 * replaces that notice.
 */
@SuppressLint("MissingPermission") // without the permission the system drops the notice
internal fun Context.notify(id: Int, notice: Notification) = NotificationManagerCompat.from(this).notify(id, notice)
