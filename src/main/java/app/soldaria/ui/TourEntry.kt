package app.soldaria.ui

import app.soldaria.data.TourEntity
import app.soldaria.upload.ServerTour

/** Ein Eintrag der Tourliste — lokal oder vom Server. */
sealed interface TourEntry {
    /**
     * Both variants return the tour id, so equal ids give equal keys.
     */
    val key: String

    data class Local(val tour: TourEntity) : TourEntry {
        override val key: String get() = tour.id
    }

    data class Server(val tour: ServerTour) : TourEntry {
        override val key: String get() = tour.id
    }
}
