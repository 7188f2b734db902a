package app.soldaria.ui

/** Startet die Sitzungsvorbereitung ohne erzwungenen Neuaufbau. */
internal suspend fun runPrepare(prepare: suspend (Boolean) -> Unit) = prepare(false)
