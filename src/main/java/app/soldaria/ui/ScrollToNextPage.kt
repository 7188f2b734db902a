package app.soldaria.ui

import androidx.compose.foundation.pager.PagerState

/** Scrollt um genau eine Seite weiter. */
private suspend fun scrollToNextPage(pager: PagerState) {
    // On the last page the pager clamps the target, so nothing moves.
    pager.animateScrollToPage(pager.currentPage + 1)
}
