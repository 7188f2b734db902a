package app.soldaria.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.soldaria.data.MediumEntity
import app.soldaria.data.TourEntity
import app.soldaria.data.TourRepository
import app.soldaria.upload.ApiClient
import app.soldaria.upload.withMediumCaption
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import java.io.File

/**
 * Einzelansicht der Fotos einer Tour: Bildtitel setzen (lokal und auf dem Server) und Fotos löschen.
 */
class PhotoViewModel(
    private val repository: TourRepository,
    private val apiClient: ApiClient,
    private val appScope: CoroutineScope,
    private val tourId: String,
    val startMediumId: String,
) : ViewModel() {
    /** Die Medien der Tour. */
    val media: Flow<List<MediumEntity>> = repository.mediaFlow(tourId)
    val tour: Flow<TourEntity?> = repository.tourFlow(tourId)

    /** Die Datei zum Medium. */
    fun file(medium: MediumEntity): File = repository.mediumFile(medium)

    /** Sichert den Bildtitel lokal und schickt ihn an den Server. */
    fun setTitle(
        mediumId: String,
        title: String,
    ) {
        // This runs in appScope rather than viewModelScope, so clearing this ViewModel does not
        // cancel the save.
        appScope.launch {
            // Erst lokal sichern, damit der Titel auch ohne Server da ist.
            repository.setMediumCaption(tourId, mediumId, title)
            // Dann an den Server, falls die Tour dort existiert: Overlay laden, Titel setzen, schreiben.
            val serverId = repository.tour(tourId)?.serverId ?: return@launch
            // Load and save share one block, so a rerun writes onto a freshly loaded overlay.
            retryWhileProcessing {
                val overlay = apiClient.loadEdits(serverId)
                apiClient.saveEdits(serverId, withMediumCaption(overlay, mediumId, title))
            }
        }
    }

    fun delete(mediumId: String) {
        // Unlike setTitle, this is tied to viewModelScope and is cancelled when the ViewModel is
        // cleared.
        viewModelScope.launch {
            repository.deleteMedium(tourId, mediumId)
            TourListSignal.changed()
        }
    }
}
