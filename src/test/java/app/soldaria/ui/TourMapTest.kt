/*
 * Checks that TourMap falls back to its sketch when no map renderer is available, and that the
 * photo pin in the sketch reports the medium's id. The map gets two track points and one photo
 * mark midway between them. A click at the centre of the 200 by 100 dp box therefore lands on the
 * pin.
 */
package app.soldaria.ui

import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import app.soldaria.recording.PhotoMark
import app.soldaria.recording.TrackPoint
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TourMapTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun withoutRendererTheMapFallsBackToTheSketchWhosePinsOpenThePhoto() {
        var opened: String? = null
        compose.setContent {
            TourMap(
                listOf(TrackPoint(8.0, 47.0), TrackPoint(8.2, 47.0)),
                listOf(PhotoMark("m1", 8.1, 47.0)),
                { opened = it },
                Modifier.size(200.dp, 100.dp).testTag("karte"),
            )
        }
        compose.onNodeWithTag("karte").performClick()
        // runOnIdle reads opened only after the click's callbacks have run.
        compose.runOnIdle { assertEquals("m1", opened) }
    }
}
