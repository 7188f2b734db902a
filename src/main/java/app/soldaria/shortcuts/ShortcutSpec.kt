package app.soldaria.shortcuts

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/** One launcher-shortcut entry, fully described by resource ids and an action. */
data class ShortcutSpec(
    val id: String,
    @StringRes val shortLabel: Int,
    @StringRes val longLabel: Int,
    @DrawableRes val icon: Int,
    val action: String,
)
