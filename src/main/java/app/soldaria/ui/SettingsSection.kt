package app.soldaria.ui

import androidx.compose.ui.unit.Dp

/** Grouped Settings layout sizes: `titleWidth` is the title column; `narrow` is the shared
 *  section size; `wide` the larger size. */
internal data class SettingsSection(val titleWidth: Dp, val narrow: Dp, val wide: Dp)
