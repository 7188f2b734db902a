package app.soldaria.ui

import app.soldaria.SoldariaApp
import app.soldaria.recording.Interruptions

// Finishes the interrupted recording of the given tour.
internal suspend fun finishTour(app: SoldariaApp, tourId: String) {
    // Suspends until the interrupted recording is finished.
    Interruptions.finish(app, tourId)
}
