package app.soldaria.ui

/** Freitext-Eingabefeld eines Sheets. */
data class SheetTextField(
    val label: String,
    val placeholder: String? = null,
    val maxLength: Int = 4000,
    val hint: String? = null,
    val lines: Int = 1,
)
