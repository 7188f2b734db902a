package app.soldaria.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

/**
 * Bridges the web-driven [HeaderState] to the shared Compose [ScreenHeader].
 *
 * The filter / sort actions ask the page for the matching sheet through [WebScreenHandle.open].
 * The native header draws its own screen title from the string resources.
 */
@Composable
fun ScreenHeaderContent(headerState: HeaderState, collapsed: Float, handle: WebScreenHandle) {
    // The title comes from string resources, not from headerState; only the counts and filters
    // follow the page.
    val headerTitle = stringResource(app.soldaria.R.string.record_discover_title)
    // remember(handle) keeps both lambdas stable across recompositions; new ones are made only
    // when handle changes.
    ScreenHeader(
        title = headerTitle,
        count = headerState.count,
        collapsed = collapsed,
        total = headerState.total,
        filterable = headerState.filterable,
        sortable = headerState.sortable,
        activeFilters = headerState.filters,
        onFilter = remember(handle) { { handle.open("filter") } },
        onSort = remember(handle) { { handle.open("sort") } },
    )
}
