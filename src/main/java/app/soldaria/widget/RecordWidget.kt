/*
 * Renders the home-screen widget from the live recording state and refreshes every placed instance
 * on demand. provideGlance resolves the account's language and units once. Inside provideContent
 * it collects RecordingState, so each new recording value recomposes the tile with its texts, a
 * track sketch and a running clock. push launches updateAll on a shared main-thread scope, with a
 * mutex between updates.
 */
package app.soldaria.widget

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.widget.RemoteViews
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.toArgb
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.provideContent
import androidx.glance.appwidget.updateAll
import app.soldaria.MainActivity
import app.soldaria.SoldariaApp
import app.soldaria.R
import app.soldaria.recording.RecordIntent
import app.soldaria.recording.RecordingState
import app.soldaria.ui.AppFormats
import app.soldaria.ui.Danger
import app.soldaria.ui.localizedContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The home-screen record widget.
 *
 * It shows whether a tour is running, read from [RecordingState], and opens the app.
 */
class RecordWidget : GlanceAppWidget() {
  override suspend fun provideGlance(context: Context, id: GlanceId) {
    val app = context.applicationContext
    val settings = (app as? SoldariaApp)?.settings
    val account = settings?.currentAccount()
    // Strings and formats follow the account's language and units.
    val context = localizedContext(context, account?.language)
    val formats = AppFormats.of(context.getString(R.string.shared_language_tag), account?.units)
    val appLabel = context.applicationInfo.loadLabel(context.packageManager).toString()
    val density = context.resources.displayMetrics.density
    // Tapping the widget opens the recording screen. SINGLE_TOP reuses MainActivity when it is
    // already on top instead of stacking a new copy.
    val open = Intent(context, MainActivity::class.java)
                       .setAction(RecordIntent.ACTION_OPEN_RECORDING)
                       .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
    provideContent {
      val recording by RecordingState.current.collectAsState()
      val view = widgetView(recording)
      val texts = widgetTexts(context, recording, formats)
      val running = view as? WidgetView.Running
      // The sketch exists only while recording. Its 66 by 26 dp box and 2 dp stroke become pixels
      // through density; at density 2.625 that is 173 by 68 px.
      val sketch =
        running?.let {
          trackSketch(
            it.track,
            (66 * density).toInt(),
            (26 * density).toInt(),
            Danger.toArgb(),
            density * 2.0f,
          )
        }
      // The chronometer's base maps the wall-clock start onto the elapsed-realtime clock.
      val clock =
        running?.let {
          RemoteViews(context.packageName, R.layout.record_widget_clock).apply {
            // For example, if the tour started 90 s ago, the base is elapsedRealtime minus 90000
            // ms, so the chronometer shows 1:30 and keeps counting; the null format keeps the
            // default display.
            setChronometer(
              R.id.record_widget_chronometer,
              SystemClock.elapsedRealtime() - (System.currentTimeMillis() - it.startMs),
              null,
              true,
            )
          }
        }
      Tile(
        view,
        appLabel,
        context.getString(R.string.record_widget_idle),
        context.getString(R.string.record_widget_record),
        texts,
        sketch,
        clock,
        open,
      )
    }
  }

  companion object {
    /** Scope for launching [updateAll], which is a suspend call. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * All push calls share this lock, so a new update waits until the running one finishes.
     */
    private val gate = Mutex()

    /**
     * Refresh every installed instance.
     */
    fun push(context: Context) {
      // The application context keeps the launched coroutine from holding on to a caller's
      // Activity.
      val app = context.applicationContext
      scope.launch {
        // Updates run one at a time.
        gate.withLock { RecordWidget().updateAll(app) }
      }
    }
  }
}
