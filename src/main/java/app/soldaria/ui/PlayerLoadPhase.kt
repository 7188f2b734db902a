/*
 * Load phases as derived by PlayerLoad.phase from time thresholds and terminal flags.
 */
package app.soldaria.ui

enum class PlayerLoadPhase { Quiet, Loading, Slow, Failed, Shown }
