/*
 * Creates a pager state and draws its page counter; the counter reads currentPage and pageCount
 * from that same PagerState, so it keeps no state of its own.
 */
package app.soldaria.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Negative start indices are clamped, so -1 opens page 0; the page count stays a lambda rather
 * than a fixed number.
 */
@Composable
fun rememberMediaPager(startIndex: Int, count: () -> Int): PagerState =
    rememberPagerState(initialPage = startIndex.coerceAtLeast(0), pageCount = count)

/** Seitenanzeige "n / m" unter der Statusleiste; bei weniger als zwei Seiten nichts. */
@Composable
fun PageCounter(pager: PagerState, modifier: Modifier = Modifier) {
    if (pager.pageCount < 2) return
    // currentPage is zero-based, so the first of five pages shows 1 / 5.
    Text(
        "${pager.currentPage + 1} / ${pager.pageCount}",
        modifier = modifier.statusBarsPadding().padding(top = 22.dp),
        color = Muted,
        style = MaterialTheme.typography.labelLarge.copy(fontFeatureSettings = "tnum"),
    )
}
