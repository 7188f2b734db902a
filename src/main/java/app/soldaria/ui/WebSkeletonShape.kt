/*
 * Enumerates four fixed shape constants, with no attached state or behavior.
 */
package app.soldaria.ui

enum class WebSkeletonShape {
    TILES,

    TILES_WITH_AUTHOR,

    PROFILE,

    SETTINGS,
}
