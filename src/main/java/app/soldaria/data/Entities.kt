package app.soldaria.data

/** Genauigkeitsgrenze in Metern für hochpräzise Ortungspunkte. */
const val STRONG_ACCURACY_M = 30f
