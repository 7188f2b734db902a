package app.soldaria.ui

import app.soldaria.upload.ImportMedium
import java.io.File

/** Was pro geholtem Medium anfällt. */
data class Vorbereitet(
    /** Die Angaben zum Medium für den Import. */
    val medium: ImportMedium,
    /** Die privat kopierte Datei. */
    val file: File,
)
