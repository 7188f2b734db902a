package app.soldaria.recording

import app.soldaria.data.TravelModeChangeEntity

/**
 * Glaettet fragmentierte Modus-Abschnitte: ein Abschnitt, der kuerzer als [MIN_SEGMENT_S] laeuft,
 * wird entfernt (sein Vorgaenger laeuft weiter), und aneinander stossende gleiche Modi werden
 * vereinigt.
 */
object ActivityInterpretation {
    /** Ein Abschnitt, der KUERZER laeuft als das, wird mit dem Vorgaenger zusammengefasst. */
    const val MIN_SEGMENT_S = 90.0

    /**
     * @param abschnitte Moduswechsel, tOffsetS = Beginn des Abschnitts.
     * @param endS Offset, bis zu dem gerechnet wird; letzter Abschnitt laeuft bis hier.
     * @param minAbschnittS Mindestdauer eines Abschnitts.
     * @return glatte Liste ab tOffsetS = 0.0, Nachbarn ungleich.
     */
    fun smooth(abschnitte: List<TravelModeChangeEntity>, endS: Double, minAbschnittS: Double = MIN_SEGMENT_S): List<TravelModeChangeEntity> {
        if (abschnitte.isEmpty()) return emptyList()

        // The first segment is pinned to 0.0; later ones starting at or before 0 are dropped.
        var liste = abschnitte.sortedBy { it.tOffsetS }
            .let { listOf(it.first().copy(tOffsetS = 0.0)) + it.drop(1).filter { s -> s.tOffsetS > 0.0 } }

        // Endlosschleife ist durch Laengenabnahme je Runde ausgeschlossen.
        var geaendert = true
        while (geaendert && liste.size > 1) {
            geaendert = false
            liste = verschmelzeGleiche(liste)

            // ersten Abschnitt suchen, der kuerzer als die Schwelle laeuft
            var kleinster: Int? = null
            for (i in liste.indices) {
                // Run time is the next start minus this start; the last runs to endS. Starts 0,
                // 60, 300 with endS 400 give 60, 240, 100.
                val lauf = ((liste.getOrNull(i + 1)?.tOffsetS) ?: endS) - liste[i].tOffsetS
                if (lauf < minAbschnittS) { kleinster = i; break }
            }
            if (kleinster == null) break

            // Size is at least 2 here, so the second segment's mode covers from 0.
            liste = if (kleinster == 0) {
                // Anfangsrauschen => Modus des 2. Abschnitts ab t=0 uebernehmen
                val erst = liste.getOrNull(1)?.copy(tOffsetS = 0.0) ?: liste[0]
                listOf(erst) + liste.drop(2)
            } else {
                liste.filterIndexed { i, _ -> i != kleinster }
            }
            geaendert = true
        }
        // A removal can leave equal modes adjacent, so merge once more.
        return verschmelzeGleiche(liste)
    }

    private fun verschmelzeGleiche(liste: List<TravelModeChangeEntity>): List<TravelModeChangeEntity> =
        liste.filterIndexed { i, it -> i == 0 || liste[i - 1].travelMode != it.travelMode }
}
