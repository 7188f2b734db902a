package app.soldaria.ui

/**
 * Bewertungsergebnis eines Passworts; acceptable gilt standardmäßig ab score 2.
 */
data class PasswordAssessment(
    val score: Int,
    val hint: PasswordHint,
    val missing: Int = 0,
    val acceptable: Boolean = score >= 2,
)
