@file:JvmName("RecordSurfacesKt")

package app.soldaria.widget

import android.content.Context
import app.soldaria.recording.ActiveRecording
import app.soldaria.ui.AppFormats
import app.soldaria.ui.namedTourType
import app.soldaria.ui.resolve
import app.soldaria.ui.stateLabel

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
