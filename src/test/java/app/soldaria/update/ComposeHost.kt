/*
 * Runs compose content in a resumed Robolectric activity and reaches it through the semantics of
 * every compose root created since construction, so sheets and dialogs in their own windows count
 * too. The init block has to run before the activity is built so that the first root is caught;
 * settle then moves the paused clock in 100 ms steps.
 */
package app.soldaria.update

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/** A resumed activity showing compose content; reads the texts of all its compose windows. */
class ComposeHost {
    private val roots = mutableListOf<ViewRootForTest>()

    init {
        // A global hook: a newer host replaces it, and roots are never removed, so readers skip
        // detached ones.
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        // Frames only as the clock moves, so the sheet's animations end.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    }

    val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
    val activity: ComponentActivity get() = controller.get()

    fun show(content: @Composable () -> Unit) {
        activity.setContent(content = content)
        settle()
    }

    /** Lets frames, effects and the stub server's answers run until [done] (at most about 3 s). */
    fun settle(done: () -> Boolean = { false }) {
        // 30 rounds of 100 ms looper time make the 3 s; the 20 ms sleeps give other threads real
        // time, and done is checked only after a round.
        repeat(30) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
        }
    }

    fun texts(): List<String> = roots.filter { it.view.isAttachedToWindow }.flatMap { root ->
        root.semanticsOwner.getAllSemanticsNodes(true).flatMap { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
        }
    }

    /** Clicks the node showing [text] (or the button it is merged into). */
    fun click(text: String) {
        // Throws if no attached node shows the text or the node has no click action.
        roots.filter { it.view.isAttachedToWindow }.flatMap { it.semanticsOwner.getAllSemanticsNodes(true) }
            .first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
            .config[SemanticsActions.OnClick].action!!()
    }

    /** Pauses and resumes the activity, as when returning to the app. */
    fun returnToApp() {
        controller.pause().resume()
        settle()
    }
}
