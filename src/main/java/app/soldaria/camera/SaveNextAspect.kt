/*
 * Stores, as its stored string, the aspect that follows the given one.
 */
package app.soldaria.camera

import app.soldaria.SoldariaApp

internal suspend fun saveNextAspect(app: SoldariaApp, aspect: PhotoAspect) {
    app.settings.setCameraAspect(aspect.next().stored)
}
