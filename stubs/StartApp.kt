/*
 * The start under the app's host: Robolectric runs MainActivity as a device would, with the
 * account's server setting pointing at the Soldaria server's stand-in (SoldariaServerStub) on this
 * machine. It prints the texts of the first screen and writes its picture to target/start.png.
 * Run it with the README's start command; it is not part of the test suite.
 */
package app.soldaria.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import app.soldaria.MainActivity
import app.soldaria.SoldariaApp
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val server = SoldariaServerStub().start()

    init {
        val app = RuntimeEnvironment.getApplication() as SoldariaApp
        runBlocking {
            app.settings.setServer(server.url)
            app.settings.markOnboardingDone()
        }
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.waitForIdle()
        println(rule.onRoot(useUnmergedTree = true).printToString(maxDepth = 30))
        val view = rule.activity.window.decorView
        val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(picture))
        File("target/start.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Bild des ersten Screens: target/start.png (Server: ${server.url})")
        server.stop()
    }
}
