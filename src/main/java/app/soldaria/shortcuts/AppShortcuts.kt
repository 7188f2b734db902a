/*
 * Builds the launcher's dynamic shortcuts from a single recording flag and publishes them.
 * shortcutSpecs produces an ordered list of ShortcutSpec values, and syncShortcuts turns each one
 * into a ShortcutInfoCompat whose rank is its position in that list. Each publish replaces the
 * whole dynamic set, so the launcher shows only what the most recent call produced.
 */
package app.soldaria.shortcuts

import android.content.Context
import android.content.Intent
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import app.soldaria.MainActivity
import app.soldaria.R
import app.soldaria.recording.RecordIntent
import app.soldaria.ui.ACTION_OPEN_DISCOVER

/**
 * These become the shortcut ids, so each must be distinct within one published list.
 */
const val SHORTCUT_DISCOVER = "discover"
const val SHORTCUT_OPEN = "open"
const val SHORTCUT_RECORD = "record"

/**
 * The ordered shortcut set for one state. While [recording], the "open"
 * shortcut comes first; otherwise the list is exactly record + discover.
 */
fun shortcutSpecs(recording: Boolean): List<ShortcutSpec> =
    buildList {
        // Example: true yields open (rank 0), record (1) and discover (2); false yields record (0)
        // and discover (1).
        if (recording) {
            // This entry shares the record entry's icon and ACTION_OPEN_RECORDING action, so both
            // launch the same intent and differ only in id and labels.
            add(
                ShortcutSpec(
                    id = SHORTCUT_OPEN,
                    shortLabel = R.string.record_shortcut_open_short,
                    longLabel = R.string.record_shortcut_open_long,
                    icon = R.drawable.ic_shortcut_record,
                    action = RecordIntent.ACTION_OPEN_RECORDING,
                ),
            )
        }
        add(
            ShortcutSpec(
                id = SHORTCUT_RECORD,
                shortLabel = R.string.record_shortcut_record_short,
                longLabel = R.string.record_shortcut_record_long,
                icon = R.drawable.ic_shortcut_record,
                action = RecordIntent.ACTION_OPEN_RECORDING,
            ),
        )
        add(
            ShortcutSpec(
                id = SHORTCUT_DISCOVER,
                shortLabel = R.string.record_shortcut_discover_short,
                longLabel = R.string.record_shortcut_discover_long,
                icon = R.drawable.ic_shortcut_discover,
                action = ACTION_OPEN_DISCOVER,
            ),
        )
    }

/**
 * Publishes [shortcutSpecs] as the app's dynamic shortcuts. Labels are
 * resolved against [context] at call time. A failed push is swallowed.
 */
fun syncShortcuts(
    context: Context,
    recording: Boolean,
) {
    // The builder, icon and intent are given the application context rather than the caller's
    // context.
    val app = context.applicationContext
    // The list index becomes the rank, and lower ranks are listed first. SINGLE_TOP delivers the
    // intent to an existing top MainActivity instead of starting another instance.
    val shortcuts =
        shortcutSpecs(recording).mapIndexed { index, spec ->
            ShortcutInfoCompat.Builder(app, spec.id)
                .setShortLabel(context.getString(spec.shortLabel))
                .setLongLabel(context.getString(spec.longLabel))
                .setIcon(IconCompat.createWithResource(app, spec.icon))
                .setRank(index)
                .setIntent(
                    Intent(app, MainActivity::class.java)
                        .setAction(spec.action)
                        .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                )
                .build()
        }
    // Because the set is replaced, calling with false after true removes the open shortcut. Any
    // exception is caught and its result is discarded.
    runCatching { ShortcutManagerCompat.setDynamicShortcuts(app, shortcuts) }
}
