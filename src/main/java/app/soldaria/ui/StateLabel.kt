package app.soldaria.ui

import app.soldaria.R
import app.soldaria.data.TourType

/** Bezeichnung eines gewählten Tourtyps; null für MIXED (automatisch). */
fun namedTourType(type: TourType): Int? = type.labelRes.takeIf { type != TourType.MIXED }

/** Zustandszeile des Widgets: der gewählte Tourtyp, sonst „Aufnahme läuft“. */
fun stateLabel(typeName: String?): UiText = typeName?.let { UiText.Raw(it) } ?: UiText.of(R.string.record_recording_active)
