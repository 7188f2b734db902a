/*
 * Builds the tour filter and sort sheets on top of OptionSheet, which drives both through group
 * ids and option ids. The filter sheet turns facet counts into multi-choice groups and mirrors the
 * current TourFilter into the selected map. Each pick toggles one id and hands a new filter copy
 * to onChange, so the caller must pass that filter back in. Confirm only closes the sheet, since
 * every pick has already been applied. The sort sheet lists every TourSort entry by its name and
 * maps a picked name back to its entry.
 */
package app.soldaria.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import app.soldaria.R
import app.soldaria.data.TravelMode

/**
 * These ids serve as SheetGroup ids, as keys of the selected map and as the value onPick compares
 * against.
 */
private const val GROUP_COUNTRY = "country"

private const val GROUP_MODE = "mode"

private const val GROUP_SORT = "sort"

/** Шторка фильтра по странам и способам передвижения. */
@Composable
fun TourFilterSheet(
  facets: TourFacets,
  filter: TourFilter,
  shownCount: Int,
  hasUnplaced: Boolean,
  onChange: (TourFilter) -> Unit,
  onDismiss: () -> Unit,
) {
  // Supplies the locale used to turn country codes into display names.
  val formats = LocalFormats.current
  val groups =
    buildList {
      // Группа показывается, только если в ней не меньше двух значений.
      if (facets.countries.size >= 2) {
        // Option ids keep the raw country value, so they match the entries of filter.countries.
        add(
          SheetGroup(
            id = GROUP_COUNTRY,
            choice = SheetChoice.MULTI,
            label = stringResource(R.string.record_tours_filter_country),
            options =
              facets.countries.map { country ->
                SheetOption(
                  id = country.value,
                  label = countryName(country.value, formats.locale),
                  count = country.count,
                )
              },
          ),
        )
      }
      // Неизвестные ключи способов передвижения пропускаются.
      if (facets.modes.size >= 2) {
        // The size check runs before unknown keys are dropped, so this group can end up with fewer
        // than two options.
        add(
          SheetGroup(
            id = GROUP_MODE,
            choice = SheetChoice.MULTI,
            label = stringResource(R.string.record_tours_filter_mode),
            options =
              facets.modes.mapNotNull { mode ->
                TravelMode.byKey(mode.value)?.let { known ->
                  SheetOption(
                    id = mode.value,
                    label = stringResource(known.labelRes),
                    count = mode.count,
                  )
                }
              },
          ),
        )
      }
    }
  // Подпись кнопки показывает число записей, подходящих под фильтр.
  OptionSheet(
    spec =
      SheetSpec(
        title = stringResource(R.string.record_tours_filter),
        groups = groups,
        confirmLabel = pluralStringResource(R.plurals.record_tours_filter_show, shownCount, shownCount),
        resetLabel = stringResource(R.string.record_tours_filter_reset),
        note = if (hasUnplaced) stringResource(R.string.record_tours_filter_unplaced) else null,
      ),
    selected = mapOf(GROUP_COUNTRY to filter.countries, GROUP_MODE to filter.modes),
    onPick = { group, option ->
      onChange(
        if (group == GROUP_COUNTRY) {
          // Any group other than country is treated as the mode group, since these are the only
          // two groups added here.
          filter.copy(countries = filter.countries.toggle(option))
        } else {
          filter.copy(modes = filter.modes.toggle(option))
        },
      )
    },
    onDismiss = onDismiss,
    onConfirm = onDismiss,
    onReset = { onChange(filter.copy(countries = emptySet(), modes = emptySet())) },
  )
}

/**
 * Шторка сортировки.
 *
 * Неизвестное имя варианта игнорируется.
 */
@Composable
fun TourSortSheet(sort: TourSort, onPick: (TourSort) -> Unit, onDismiss: () -> Unit) =
  OptionSheet(
    spec =
      SheetSpec(
        title = stringResource(R.string.record_tours_sort),
        groups =
          listOf(
            SheetGroup(
              id = GROUP_SORT,
              choice = SheetChoice.SINGLE,
              options =
                TourSort.entries.map { entry ->
                  SheetOption(id = entry.name, label = stringResource(entry.labelRes))
                },
            ),
          ),
      ),
    selected = mapOf(GROUP_SORT to setOf(sort.name)),
    onPick = { _, option -> TourSort.entries.firstOrNull { it.name == option }?.let(onPick) },
    onDismiss = onDismiss,
  )

/**
 * Adds a missing value and removes a present one: with {a}, toggling a gives {} and toggling b
 * gives {a, b}.
 */
private fun Set<String>.toggle(value: String): Set<String> = if (value in this) this - value else this + value

/**
 * The when has no else branch, so a new TourSort entry will not compile until it gets a label
 * here.
 */
private val TourSort.labelRes: Int
  get() = when (this) {
    TourSort.NEWEST -> R.string.record_tours_sort_newest
    TourSort.OLDEST -> R.string.record_tours_sort_oldest
    TourSort.LONGEST -> R.string.record_tours_sort_longest
    TourSort.TITLE -> R.string.record_tours_sort_title
  }
