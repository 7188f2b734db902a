package app.soldaria.widget

/**
 * Which surfaces need a refresh: the home-screen widget, the launcher shortcuts, or both.
 */
data class SurfaceUpdate(val widget: Boolean, val shortcuts: Boolean)
