/*
 * Checks that what one Settings instance writes is there for a new instance at once, read from
 * lastAccount without collecting anything.
 */
package app.soldaria.upload

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsTest {
    @Test
    fun storedAccountIsReadyInANewInstanceBeforeAnyCollect() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val job = Job()
        Settings(context, CoroutineScope(Dispatchers.IO + job)).apply {
            setServer("https://tours.example//")
            setLogin("ana@example.org", "t1")
            setLanguage("en")
            markPermissionAsked("location")
        }
        // The first instance's scope is gone before the second reads, so the values cannot come
        // from it.
        job.cancelAndJoin()

        val again = Settings(context, CoroutineScope(Dispatchers.IO + Job()))
        val account = again.lastAccount
        assertEquals("https://tours.example", account.serverUrl)
        assertEquals("t1", account.apiToken)
        assertEquals("en", account.language)
        assertTrue(account.loggedIn)
    }
}
