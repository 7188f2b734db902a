package app.soldaria.ui

import app.soldaria.data.TourStatus
import app.soldaria.data.TravelMode
import java.util.Locale

/**
 * Wählbarer Filterzustand: leere Mengen heißen "alle".
 * Mehrere gewählte Länder sind ein *Oder*, ebenso mehrere Verkehrsmittel;
 * Land und Verkehrsmittel zusammen müssen beide passen.
 */
data class TourFilter(
    val countries: Set<String> = emptySet(),
    val modes: Set<String> = emptySet(),
    val sort: TourSort = TourSort.NEWEST,
) {
    /**
     * Only chosen countries and modes count; the sort choice never adds to it.
     */
    val activeCount get() = countries.size + modes.size
}

const val SORT_FROM = 4

/**
 * Belegte Facetten der übergebenen Liste; gezählt werden nur Server-Touren.
 */
fun tourFacets(entries: List<TourEntry>): TourFacets {
    val countries = LinkedHashMap<String, Int>()
    val modes = LinkedHashMap<String, Int>()
    for (entry in entries) {
        val tour = (entry as? TourEntry.Server)?.tour ?: continue
        tour.countryCode?.let { countries[it] = (countries[it] ?: 0) + 1 }
        // pro Tour jedes Mode nur einmal zählen — die Zahl ist "so viele Touren"
        tour.modes.toSet().forEach { modes[it] = (modes[it] ?: 0) + 1 }
    }
    // Counted modes whose key matches no TravelMode entry get no facet.
    return TourFacets(
        // häufigstes zuerst — größte Treffermenge, dann alphabetisch
        countries = countries.map { TourFacet(it.key, it.value) }
            .sortedWith(compareByDescending<TourFacet> { it.count }.thenBy { it.value }),
        // Reihenfolge der TravelMode-Einträge, obwohl der Wert ein roher Server-String ist — so läuft die
        // Chip-Reihe immer gleich, unabhängig davon, welche Mode zuerst kam.
        modes = TravelMode.entries.mapNotNull { mode -> modes[mode.key]?.let { TourFacet(mode.key, it) } },
    )
}

/**
 * Lokale Touren sowie Server-Touren ohne Land UND ohne Modes. Sie passen auf jeden Filter und bleiben
 * so auch bei gewähltem Filter sichtbar.
 */
fun unplaced(entry: TourEntry): Boolean = when (entry) {
    is TourEntry.Local -> true
    is TourEntry.Server -> entry.tour.countryCode == null && entry.tour.modes.isEmpty()
}

/** Filtern, dann sortieren. Laufende lokale Touren bleiben immer oben. */
fun applyTourFilter(entries: List<TourEntry>, filter: TourFilter): List<TourEntry> =
    sortTours(entries.filter { matches(it, filter) }, filter.sort)

private fun matches(entry: TourEntry, filter: TourFilter): Boolean {
    // Touren ohne Ort passen immer — sonst wären sie bei gesetztem Filter verschwunden.
    if (unplaced(entry)) return true
    // The cast holds: unplaced already returned true for every local entry.
    val tour = (entry as TourEntry.Server).tour
    // A tour without a country fails any country selection, since null is never in the set.
    if (filter.countries.isNotEmpty() && tour.countryCode !in filter.countries) return false
    // Any overlap suffices: selected {a, b} matches a tour whose modes are [b].
    if (filter.modes.isNotEmpty() && filter.modes.none { it in tour.modes }) return false
    return true
}

/** Laufende lokale Touren stehen immer vorn; dahinter nach Kriterium. Stabil, gibt Zeilen unverändert zurück. */
fun sortTours(entries: List<TourEntry>, sort: TourSort): List<TourEntry> {
    val byOrder: Comparator<TourEntry> = when (sort) {
        // b vor a = neueste zuerst.
        TourSort.NEWEST -> Comparator { a, b -> compareValues(createdMs(b), createdMs(a)) }
        TourSort.OLDEST -> Comparator { a, b -> compareValues(createdMs(a), createdMs(b)) }
        // Server tours without km sort as 0.0, behind every tour with a positive length.
        TourSort.LONGEST -> Comparator { a, b -> compareValues(km(b), km(a)) }
        // Touren ohne Titel zuletzt: aufsteigend drückt `isEmpty` true (Leer) nach hinten, und erst
        // dann folgen die Titel alphabetisch.
        TourSort.TITLE -> compareBy<TourEntry>({ title(it).isEmpty() }, { title(it).lowercase() })
    }
    // Descending on a boolean puts recording tours first; the stable sort keeps input order on
    // full ties.
    return entries.sortedWith(compareByDescending<TourEntry> { running(it) }.then(byOrder))
}

private fun running(entry: TourEntry): Boolean =
    entry is TourEntry.Local && entry.tour.status == TourStatus.RECORDING

/**
 * An unparseable createdAt becomes 0, so that tour sorts as the oldest.
 */
private fun createdMs(entry: TourEntry): Long = when (entry) {
    is TourEntry.Local -> entry.tour.startMs
    is TourEntry.Server -> timestamp(entry.tour.createdAt)
}

/** Länge in km — einzige Länge, die *beide* Seiten zeigen (lokaler distanceM, Server-km). */
private fun km(entry: TourEntry): Double = when (entry) {
    is TourEntry.Local -> entry.tour.distanceM / 1000.0
    is TourEntry.Server -> entry.tour.km ?: 0.0
}

/**
 * Null becomes empty, and trimming makes whitespace-only titles count as missing for TITLE
 * sorting.
 */
private fun title(entry: TourEntry): String = when (entry) {
    is TourEntry.Local -> entry.tour.title
    is TourEntry.Server -> entry.tour.title
}.orEmpty().trim()

/**
 * Ländername in der Sprache von [locale] für einen ISO-Regionscode, aufgelöst über [Locale.Builder].
 * Lässt sich der Code nicht zu einem Namen auflösen, wird er in Großbuchstaben zurückgegeben.
 *
 * Der Anzeigename der Region "ZZ" dient als Erkennung eines unbekannten Codes.
 */
fun countryName(code: String, locale: Locale): String {
    // Invalid region syntax makes the builder throw; that becomes null and falls back to the
    // uppercase code.
    val resolve: (String) -> String? = { region ->
        runCatching { Locale.Builder().setRegion(region).build().getDisplayCountry(locale) }.getOrNull()
    }
    val upper = code.uppercase()
    val name = resolve(upper)
    // Display name of the unknown region, used to spot codes that resolve to it.
    val unknown = resolve("ZZ")
    // Nur ein echter Name zählt: nicht leer, nicht bloß der Code selbst und nicht der Name für "ZZ".
    return if (name.isNullOrBlank() || name.equals(code, ignoreCase = true) || name == unknown) {
        upper
    } else name
}
