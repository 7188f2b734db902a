/*
 * Draws a screen title bar whose height, title size and bottom padding shrink together as a
 * caller-supplied collapse fraction moves from 0 to 1. ScreenHeader stacks a bottom-aligned row
 * over a dark box: the title, an optional item counter with its own spoken form, then up to three
 * icon actions pushed to the end. Each action goes through HeaderAction, which folds an optional
 * active-filter count into its spoken label and a small dot. No state is kept here; everything
 * comes from parameters, the theme and the formats composition local.
 */
package app.soldaria.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.SwapVert
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.soldaria.R

/** Header heights (collapse is driven by a 0..1 fraction). */
val HEADER_TALL = 84.dp
/**
 * End height at collapsed = 1; halfway (0.5) the header is 65 dp, midway between 84 and 46.
 */
val HEADER_COMPACT = 46.dp
val HEADER_STACK_TALL = 96.dp
val NAV_BAR_H = 80.dp

/**
 * Collapsing title header — large at collapsed = 0, compact at 1. Font size,
 * header height and bottom padding all follow the same collapse fraction.
 */
@Composable
fun ScreenHeader(
    title: String,
    count: Int,
    collapsed: Float,
    modifier: Modifier = Modifier,
    /** Unfiltered total — the counter turns relative when count is smaller. */
    total: Int = count,
    filterable: Boolean = false,
    sortable: Boolean = false,
    activeFilters: Int = 0,
    onFilter: () -> Unit = {},
    onSort: () -> Unit = {},
    onMore: (() -> Unit)? = null,
) {
    // Formatter from the composition; it renders both counter numbers so visible and spoken text
    // match.
    val fmt = LocalFormats.current
    // The collapse fraction is not clamped here, so values outside 0..1 make lerp extrapolate past
    // the tall or compact height.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(androidx.compose.ui.unit.lerp(
                start = HEADER_TALL,
                stop = HEADER_COMPACT,
                fraction = collapsed,
            ))
            .background(NightBg),
        contentAlignment = Alignment.TopStart,
    ) {
    // Bottom alignment keeps the title baseline anchored to the header's lower edge while the box
    // above it shrinks.
    Row(
        modifier = Modifier
            .align(Alignment.BottomStart)
            .fillMaxWidth()
            .padding(
                start = 16.dp, end = 8.dp,
                bottom = androidx.compose.ui.unit.lerp(14.dp, 10.dp, collapsed),
            ),
        verticalAlignment = Alignment.Bottom,
    ) {
        Text(
            title,
            color = Ink,
            fontSize = androidx.compose.ui.unit.lerp(30.sp, 17.sp, collapsed),
            style = MaterialTheme.typography.headlineMedium,
        )
        // With a zero total the counter and its spacer are skipped entirely, leaving only the
        // title and actions.
        if (total > 0) {
            // Only a strictly smaller count is treated as filtered; a count equal to or above
            // total shows as a plain number.
            val filtered = count < total
            val numberCue = fmt.number(count, 0)
            val totalCue = fmt.number(total, 0)
            // For count 3 of total 10, the spoken phrase is the filtered string with "3" and "10";
            // for 10 of 10 it is the plural form chosen by 10.
            val phrase = if (filtered) {
                stringResource(R.string.record_tours_count_filtered_spoken, numberCue, totalCue)
            } else {
                // The raw count both selects the plural form and fills it, so this path does not
                // use the formatted number.
                pluralStringResource(R.plurals.record_tours_count, count, count)
            }
            Spacer(Modifier.size(8.dp))
            // The visible text is terse, either the formatted count or the filtered pair, while
            // the phrase above is attached for screen readers.
            Text(
                if (filtered) stringResource(R.string.record_tours_count_filtered, numberCue, totalCue)
                else numberCue,
                // spoken form of the counter for accessibility services
                modifier = Modifier.padding(bottom = 3.dp).semantics {
                    contentDescription = phrase
                },
                color = Ink.copy(alpha = 0.42f),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The weighted spacer takes all leftover width, pushing every action to the end of the
        // row.
        Spacer(Modifier.weight(1f))
        // Actions appear in a fixed order: sort, then filter, then the more button.
        if (sortable) {
            HeaderAction(
                Icons.Outlined.SwapVert,
                stringResource(R.string.record_tours_sort),
                onSort)
        }
        if (filterable) {
            HeaderAction(
                Icons.Outlined.Tune,
                stringResource(R.string.record_tours_filter), onFilter,
                badge = activeFilters)
        }
        if (onMore != null) {
            HeaderAction(Icons.Outlined.MoreHoriz,
                stringResource(R.string.record_tours_add), onMore)
        }
    }
        // Bottom hairline, fading in as the header collapses.
        Box(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(1.dp)
                .background(Ink.copy(alpha = collapsed * 0.06f)))
    }
}

/**
 * One round header icon button whose spoken label carries the active-filter count when there is
 * one.
 */
@Composable
private fun HeaderAction(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    badge: Int = 0,
) {
    // The active-filter count is appended to the spoken label.
    val spoken = if (badge > 0) {
        // For badge 2 and a "Filter" label the spoken text is "Filter, " followed by the plural
        // phrase for 2.
        label + ", " + pluralStringResource(R.plurals.record_tours_filter_active, badge, badge)
    } else {
        label
    }
    // The 48 dp required size holds the touch target regardless of row constraints, and the 6 dp
    // offset drops the button toward the bottom edge.
    IconButton(
        onClick = onClick,
        modifier = Modifier
            .offset(y = 6.dp)
            .requiredSize(48.dp)
            .semantics {
                contentDescription = spoken
            },
    ) {
        Box {
            // The icon has no description of its own, so the button's spoken label is announced
            // once.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(21.dp),
                tint = Ink,
            )
            if (badge > 0) {
				// The dot marks only that filters are active; the count itself is heard through
				// the spoken label.
				Box(modifier = Modifier
					.align(Alignment.TopEnd)
					.size(7.dp)
					.clip(CircleShape)
					.background(Sun))
            }
        }
    }
}
