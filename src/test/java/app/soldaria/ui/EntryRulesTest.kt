/*
 * Pure checks of where the app starts for a saved account and entry step, of which destinations
 * drop pending wishes, and of how passwords are scored. No Android runtime is needed, since
 * Account values are built directly.
 */
package app.soldaria.ui

import app.soldaria.upload.Account
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class EntryRulesTest {
    /**
     * A saved account without a token and with onboarding not yet done.
     */
    private val signedOut = Account("http://stub", apiToken = null, email = null)
    private val signedIn = signedOut.copy(apiToken = "t", onboardingDone = true)

    @Test
    fun startDestinationFollowsTheSavedAccountAndStep() {
        // A null account means the settings are still loading.
        assertEquals(StartDestination.LOADING, startDestination(null, EntryStep.DOOR))
        // Onboarding comes first while it isn't done and nobody is signed in.
        assertEquals(StartDestination.ONBOARDING, startDestination(signedOut, EntryStep.DOOR))
        assertEquals(StartDestination.ENTRY, startDestination(signedOut.copy(onboardingDone = true), EntryStep.WATCH))
        // Signed in right after registering: the mailbox and watch steps still belong to the entry.
        assertEquals(StartDestination.ENTRY, startDestination(signedIn, EntryStep.MAILBOX))
        assertEquals(StartDestination.ENTRY, startDestination(signedIn, EntryStep.WATCH))
        assertEquals(StartDestination.APP, startDestination(signedIn, EntryStep.LOGIN))
        // A token wins over unfinished onboarding, so a signed-in account goes to the app even at
        // DOOR.
        assertEquals(StartDestination.APP, startDestination(signedIn.copy(onboardingDone = false), EntryStep.DOOR))
        // One flag per destination in declaration order, so reordering StartDestination changes
        // the expected list.
        assertEquals(
            listOf(false, true, true, false),
            StartDestination.entries.map(::dropsWishes),
        )
    }

    @Test
    fun passwordRulesScoreLengthAndGuessability() {
        // kurz has four characters and missing = 4 asks for four more, so the minimum length here
        // is eight.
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
        // Length alone is not enough: this 14-character password carries the SEQUENCE hint and is
        // not acceptable.
        assertFalse(scorePassword("Tour-5678-xyzq").acceptable)
    }
}
