/*
 * Connects the system's widget broadcasts to a RecordWidget instance.
 */
package app.soldaria.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class RecordWidgetReceiver : GlanceAppWidgetReceiver() {
  override val glanceAppWidget: GlanceAppWidget = RecordWidget()
}
