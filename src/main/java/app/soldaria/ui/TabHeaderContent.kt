/*
 * Renders the own-tours header from a HeaderState snapshot; filter and sort call open on draht
 * with "filter" or "sort", and more sets the add-tour flag to true.
 */
package app.soldaria.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import app.soldaria.R

/**
 * Filter and sort callbacks are remembered per draht, while the more lambda keeps the first
 * addTour holder it saw.
 */
@Composable internal fun TabHeaderContent(stand: HeaderState, collapsed: Float, draht: WebScreenHandle, addTour: MutableState<Boolean>) = ScreenHeader(
    title = stringResource(R.string.record_tours_own_title), count = stand.count, collapsed = collapsed,
    total = stand.total, filterable = stand.filterable, sortable = stand.sortable, activeFilters = stand.filters,
    onFilter = remember(draht) { { draht.open("filter") } },
    onSort = remember(draht) { { draht.open("sort") } },
    onMore = remember { { addTour.value = true } },
)
