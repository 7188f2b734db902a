package app.soldaria.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class EntryRulesTest {
    @Test
    fun passwordRulesScoreLengthAndGuessability() {
        assertEquals(PasswordAssessment(0, PasswordHint.MORE_CHARS, missing = 4), scorePassword("kurz"))
        assertEquals(PasswordHint.COMMON, scorePassword("passwort123").hint)
        assertEquals(PasswordHint.REPETITION, scorePassword("abababab").hint)
        assertEquals(PasswordHint.SEQUENCE, scorePassword("Tour-5678-xyzq").hint)
        assertEquals(PasswordHint.PERSONAL, scorePassword("Wander-Lust-99", listOf("wander@example.org")).hint)
        // One character class under 14 characters stays weak, however long.
        assertEquals(PasswordAssessment(1, PasswordHint.LONGER), scorePassword("berggipfel"))
        val good = scorePassword("Wanderweg-2026!")
        assertEquals(4, good.score)
        assertTrue(good.acceptable)
        assertFalse(scorePassword("Tour-5678-xyzq").acceptable)
    }
}
