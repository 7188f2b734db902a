package app.soldaria.ui

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.soldaria.data.MediumEntity
import app.soldaria.data.TourEntity
import app.soldaria.data.TourRepository
import app.soldaria.recording.TrackPoint
import app.soldaria.recording.thinOut
import app.soldaria.upload.ApiClient
import app.soldaria.upload.UploadWorker
import app.soldaria.upload.editLanguage

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel der Tour-Detail- und Bearbeiten-Ansicht: Metadaten, Medien,
 * Strecke, Sichtbarkeit, Text-Speichern (mit Sprach-Synchronisation zum
 * Server), Upload und Löschen.
 */
class TourViewModel(
    private val repository: TourRepository,
    private val apiClient: ApiClient,
    private val appScope: CoroutineScope,
    private val appContext: Context,
    private val tourId: String,
    /** Die aktuelle Oberflächen-Sprache */
    private val uiLanguage: () -> String,
) : ViewModel() {

    val tour: Flow<TourEntity?> = repository.tourFlow(tourId)

    /** Medien der Tour */
    val media: Flow<List<MediumEntity>> = repository.mediaFlow(tourId)

    private val internalRoute = MutableStateFlow<List<TrackPoint>>(emptyList())

    /** Die ausgedünnte Strecke der Tour */
    val route: StateFlow<List<TrackPoint>> = internalRoute

    init {
        viewModelScope.launch {
            // Points are thinned once at creation. Until then the route is empty.
            repository.points(tourId)
                .map { TrackPoint(it.lng, it.lat) }
                .thinOut()
                .let { internalRoute.value = it }
        }
    }

    private val internalVisibility = MutableStateFlow<Visibility?>(null)

    /** Die aktuelle Sichtbarkeit. `null`, solange der Server sie
     *  nicht gemeldet hat (offline oder nicht hochgeladen) */
    val visibility: StateFlow<Visibility?> = internalVisibility

    /**
     * Lädt die aktuelle Sichtbarkeit der hochgeladenen Tour vom Server.
     */
    fun loadVisibility() {
        viewModelScope.launch {
            val serverId = repository.tour(tourId)?.serverId ?: return@launch
            // Any failure while fetching the list counts as an empty list, so the visibility keeps
            // its previous value.
            val serverTour = runCatching { apiClient.tourList() }
                .getOrDefault(emptyList())
                .firstOrNull { it.id == serverId }
            if (serverTour != null) {
                internalVisibility.value = Visibility.fromKey(serverTour.visibility)
            }
        }
    }

    /** Die Datei eines Mediums. */
    fun file(medium: MediumEntity): File = repository.mediumFile(medium)

    /**
     * Speichert Titel und Beschreibung lokal. Ist die Tour bereits
     * hochgeladen, gehen die geänderten Texte samt ermittelter Sprache
     * auch an den Server.
     */
    fun saveTexts(title: String?, description: String?) {
        // Blank or whitespace-only input becomes null, so "  " and an absent text compare equal at
        // the unchanged-check below.
        val normalTitle = title?.trim()?.ifBlank { null }
        val normalDescription = description?.trim()?.ifBlank { null }
        // Runs in appScope, not viewModelScope, so saving continues after the screen is closed and
        // the ViewModel cleared.
        appScope.launch {
            val current = repository.tour(tourId) ?: return@launch
            // Unchanged texts cause neither a local write nor a server request.
            if (current.title == normalTitle && current.description == normalDescription) return@launch
            repository.updateTexts(tourId, normalTitle, normalDescription)
            val serverId = current.serverId
            if (serverId == null) {
                TourListSignal.changed()
            } else {
                // Receives old and new values of both texts, because the language is derived from
                // what changed.
                val language = editLanguage(
                    oldTitle = current.title,
                    newTitle = normalTitle,
                    oldDescription = current.description,
                    newDescription = normalDescription,
                    autoTitle = current.autoTitle,
                    uiLanguage = uiLanguage(),
                )
                // If the request fails, the old texts go back into the store, so it agrees with the
                // server and a later save of the new texts is not skipped as unchanged.
                if (runCatching { apiClient.patchTour(serverId, normalTitle, normalDescription, language) }.isSuccess) {
                    TourListSignal.changed()
                } else repository.updateTexts(tourId, current.title, current.description)
            }
        }
    }

    /**
     * Setzt die Sichtbarkeit der bereits hochgeladenen Tour auf dem
     * Server. Nicht hochgeladen: ohne Wirkung auf dem Server. Scheitert
     * die Anfrage, wird die Sichtbarkeit neu geladen.
     */
    fun setVisibility(visibility: Visibility) {
        // Set before the request so the UI reacts at once. If the tour is not uploaded, the value
        // stays only local.
        val before = internalVisibility.value
        internalVisibility.value = visibility
        appScope.launch {
            val serverId = repository.tour(tourId)?.serverId ?: return@launch
            val sent = runCatching { apiClient.setVisibility(serverId, visibility.key) }
            if (sent.isSuccess) TourListSignal.appearanceChanged()
            // After a failure the value from before comes back, and the server's value replaces it
            // once it loads.
            sent.onFailure { internalVisibility.value = before; loadVisibility() }
        }
    }

    /** Speichert die Texte lokal und startet dann den Upload. */
    fun upload(title: String?, description: String?) {
        viewModelScope.launch {
            repository.updateTexts(
                tourId,
                title?.trim()?.ifBlank { null },
                description?.trim()?.ifBlank { null },
            )
            UploadWorker.start(appContext, tourId)
        }
    }

    /** Löscht die Tour lokal und ruft danach [danach] auf. */
    fun delete(danach: () -> Unit) {
        viewModelScope.launch {
            repository.deleteTour(tourId)
            TourListSignal.appearanceChanged()
            // Called only after deletion and signal, and skipped if the ViewModel is cleared
            // first.
            danach()
        }
    }
}
