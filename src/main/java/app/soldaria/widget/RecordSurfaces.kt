package app.soldaria.widget

import android.content.Context
import app.soldaria.SoldariaApp
import app.soldaria.R
import app.soldaria.recording.ActiveRecording
import app.soldaria.recording.RecordingState
import app.soldaria.shortcuts.syncShortcuts
import app.soldaria.ui.AppFormats
import app.soldaria.ui.localizedContext
import app.soldaria.ui.namedTourType
import app.soldaria.ui.resolve
import app.soldaria.ui.stateLabel

/**
 * Tells the widget and the launcher shortcuts to refresh when what they show changes.
 */
object RecordSurfaces {
  /**
   * Null until the first refresh, so that refresh always updates both the widget and the
   * shortcuts.
   */
  private var last: SurfaceStamp? = null

  fun refresh(context: Context) {
    val app = context.applicationContext
    val settings = (app as? SoldariaApp)?.settings
    val account = settings?.lastAccount
    // Strings and formats follow the last account's language and units.
    val context = localizedContext(app, account?.language)
    val formats =
      AppFormats.of(
        context.getString(R.string.shared_language_tag),
        account?.units,
      )
    val recording = RecordingState.current.value
    val view = widgetView(recording)
    val texts = widgetTexts(context, recording, formats)
    val next =
      SurfaceStamp(
        signature = widgetSignature(view, texts.distance, texts.state),
        recording = view is WidgetView.Running,
      )
    val update = surfaceUpdate(last, next)
    // Stored before the pushes, so the next refresh compares against what was just requested.
    last = next
    if (update.widget) RecordWidget.push(app)
    if (update.shortcuts) syncShortcuts(context, next.recording)
  }
}

/** What the widget shows as state line and distance; empty when nothing is recording. */
fun widgetTexts(
  context: Context,
  recording: ActiveRecording?,
  formats: AppFormats,
): WidgetTexts =
  if (recording == null) WidgetTexts("", "")
  else
    WidgetTexts(
      state = stateLabel(namedTourType(recording.tourType)?.let(context::getString)).resolve(context),
      distance = formats.distance(recording.distanceM),
    )

/**
 * Which surfaces a refresh has to update, compared with the last stamp.
 */
fun surfaceUpdate(last: SurfaceStamp?, next: SurfaceStamp): SurfaceUpdate =
  SurfaceUpdate(
    widget = last == null || last.signature != next.signature,
    // Shortcuts only change when recording starts or stops.
    shortcuts = last == null || last.recording != next.recording,
  )
