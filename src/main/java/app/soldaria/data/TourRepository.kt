package app.soldaria.data

/**
 * Nächste Mediums-Nummer: größte Zahl hinter dem Präfix "m" unter den
 * vorhandenen IDs plus eins; 1, wenn keine ID eine solche Zahl trägt.
 */
fun nextMediumNumber(vorhandeneIds: List<String>): Int =
    vorhandeneIds
        .mapNotNull { it.removePrefix("m").toIntOrNull() }
        .maxOrNull()
        ?.plus(1) ?: 1
