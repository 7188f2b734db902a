package app.soldaria.widget

/**
 * The widget's dynamic texts: the state line and the distance line.
 */
data class WidgetTexts(val state: String, val distance: String)
