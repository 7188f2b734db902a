/*
 * Holds the state of one server tour, keyed by serverId, as read-only StateFlows over private
 * mutable ones, and changes that state through the api client. Construction starts a load at once,
 * and several actions reload afterwards so the row and detail match the server again. Work that
 * should outlast the screen (saving texts, photo titles, visibility) runs in appScope. Everything
 * else runs in viewModelScope and stops with the ViewModel. Changes that tour lists elsewhere must
 * see end in a TourListSignal call.
 */
package app.soldaria.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.soldaria.R
import app.soldaria.SoldariaApp
import app.soldaria.data.TourRepository
import app.soldaria.gallery.GalleryItem
import app.soldaria.gallery.findMatchingPhotos
import app.soldaria.gallery.uploadPhotos
import app.soldaria.upload.ApiClient
import app.soldaria.upload.ServerTour
import app.soldaria.upload.ServerTourDetail
import app.soldaria.upload.deleteMedium
import app.soldaria.upload.deleteTour
import app.soldaria.upload.editLanguage
import app.soldaria.upload.tourDetail
import app.soldaria.upload.withMediumCaption

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * ViewModel einer Tour auf dem Server: Zeile und Details laden, Texte und Bildtitel
 * bearbeiten, Sichtbarkeit setzen, Medien und die Tour löschen.
 */
class ServerTourViewModel(
    private val repository: TourRepository,
    private val apiClient: ApiClient,
    private val appScope: CoroutineScope,
    private val serverId: String,
    /** Die aktuelle Oberflächen-Sprache */
    private val uiLanguage: () -> String,
) : ViewModel() {

    /**
     * The server's list row for this tour; null until the first load, and also when the list has
     * no row with serverId.
     */
    private val internalTour = MutableStateFlow<ServerTour?>(null)
    val tour: StateFlow<ServerTour?> = internalTour

    private val internalDetail = MutableStateFlow<ServerTourDetail?>(null)
    val detail: StateFlow<ServerTourDetail?> = internalDetail

    /**
     * Starts true because init begins loading at once.
     */
    private val internalLoading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = internalLoading

    /**
     * Message of the last failed action as UiText; each failing action overwrites it.
     */
    private val internalError = MutableStateFlow<UiText?>(null)
    val error: StateFlow<UiText?> = internalError

    private val internalSuggestion = MutableStateFlow<List<GalleryItem>>(emptyList())

    /** Passende Galerie-Fotos, die der Tour noch fehlen. */
    val photoSuggestion: StateFlow<List<GalleryItem>> = internalSuggestion

    /**
     * True only while acceptPhotos is uploading.
     */
    private val internalBackfill = MutableStateFlow(false)
    val backfillRunning: StateFlow<Boolean> = internalBackfill

    init {
        load()
    }

    /** Lädt Zeile und Details; scheitert das, bleibt der alte Stand und ein Fehler erscheint. */
    private fun load() {
        viewModelScope.launch {
            internalLoading.value = true
            runCatching {
                // Both requests share one runCatching: if the list succeeds and the detail fails,
                // the new row is already set while the old detail stays.
                internalTour.value = apiClient.tourList().firstOrNull { it.id == serverId }
                internalDetail.value = apiClient.tourDetail(serverId)
            }.onFailure { internalError.value = UiText.of(R.string.record_servertour_load_failed) }
            // Reset after success and failure alike, since runCatching does not rethrow.
            internalLoading.value = false
        }
    }

    /** Sucht Galeriefotos aus der Zeit der Tour, die ihr noch fehlen. */
    fun findPhotos(app: SoldariaApp) {
        viewModelScope.launch {
            // Any failure becomes an empty suggestion rather than an error.
            internalSuggestion.value = runCatching { findMatchingPhotos(app, serverId) }.getOrDefault(emptyList())
        }
    }

    /** Hängt die vorgeschlagenen Fotos an; [onResult] erfährt die Zahl, solange der Vorschlag noch steht. */
    fun acceptPhotos(app: SoldariaApp, onResult: (Int) -> Unit) {
        // Read before launching, so the photos uploaded are the ones suggested at the time of the
        // call, even if the suggestion changes meanwhile.
        val photos = internalSuggestion.value
        internalBackfill.value = true
        viewModelScope.launch {
            // The progress callback is ignored; only the returned count is passed on.
            val count = uploadPhotos(app, serverId, photos) { _, _ -> }
            internalBackfill.value = false
            onResult(count)
            internalSuggestion.value = emptyList()
            // Reloads so the new media appear in row and detail.
            load()
        }
    }

    fun discardSuggestion() {
        internalSuggestion.value = emptyList()
    }

    /**
     * Übergibt Titel und Beschreibung beim Verlassen. Ein null-Titel (Tour gelöscht) und
     * unveränderte Texte senden nichts.
     */
    fun flushEdits(title: String?, description: String?) {
        // Nothing is sent before the row has loaded, because there is no old title to compare
        // with.
        val current = internalTour.value ?: return
        if (title == null) return
        // Blank input becomes null, so a field of only spaces compares and sends as null; for
        // example, "  " equals an untitled row whose title is null.
        val newTitle = title.trim().ifBlank { null }
        val newDescription = description?.trim()?.ifBlank { null }
        val oldDescription = internalDetail.value?.description
        if (newTitle == current.title && newDescription == oldDescription) return
        // appScope, damit das Speichern das Verlassen des Screens überlebt.
        appScope.launch {
            // editLanguage gets the old and new title and description, plus the UI language read
            // at save time.
            val language = editLanguage(current.title, newTitle, oldDescription, newDescription, null, uiLanguage())
            // A failed patch is dropped silently; only a success signals the tour list.
            if (runCatching { apiClient.patchTour(serverId, newTitle, newDescription, language) }.isSuccess) {
                TourListSignal.changed()
            }
        }
    }

    /** Setzt den Bildtitel im Bearbeitungs-Overlay, solange der Server verarbeitet, mit Wiederholung. */
    fun setPhotoTitle(mediumId: String, title: String) {
        appScope.launch {
            val saved = retryWhileProcessing {
                // Loads the current edits, sets the caption of mediumId in them and saves the
                // whole set, so each attempt starts from what the server holds.
                apiClient.saveEdits(serverId, withMediumCaption(apiClient.loadEdits(serverId), mediumId, title))
            }
            if (!saved) {
                internalError.value = UiText.of(R.string.record_servertour_title_failed)
                return@launch
            }
            // The caption changes locally only after a successful save, and only in the matching
            // medium; a null detail stays null.
            internalDetail.value = internalDetail.value?.let { d ->
                d.copy(media = d.media.map { if (it.id == mediumId) it.copy(caption = title) else it })
            }
        }
    }

    fun deleteMedium(id: String) {
        viewModelScope.launch {
            runCatching { apiClient.deleteMedium(serverId, id) }
                .onSuccess {
                    // Removed from the local detail without a reload; the list is signalled so it
                    // can refresh.
                    internalDetail.value = internalDetail.value?.let { d -> d.copy(media = d.media.filter { it.id != id }) }
                    TourListSignal.changed()
                }
                .onFailure { internalError.value = UiText.of(R.string.record_servertour_delete_failed) }
        }
    }

    /** Optimistisch setzen; scheitert die Anfrage, gilt wieder der Stand des Servers. */
    fun setVisibility(visibility: Visibility) {
        // The previous row is kept so a failure can restore it.
        val before = internalTour.value
        // Applied before the request so the UI changes at once; with no row loaded yet it stays
        // null.
        internalTour.value = before?.copy(visibility = visibility.key)
        appScope.launch {
            // On success the appearance signal is sent; on failure the old row comes back and load
            // fetches the server's current state.
            runCatching { apiClient.setVisibility(serverId, visibility.key) }
                .onSuccess { TourListSignal.appearanceChanged() }
                .onFailure { internalTour.value = before; load() }
        }
    }

    /**
     * Löscht die Tour auf dem Server, dazu ihre hochgeladene lokale Kopie (die Liste zeigte sie
     * sonst nie wieder), und ruft dann [onDone] auf.
     */
    fun delete(onDone: () -> Unit) {
        viewModelScope.launch {
            runCatching { apiClient.deleteTour(serverId) }
                .onSuccess {
                    // first() takes the current snapshot of the repository flow; every local tour
                    // with this serverId is deleted.
                    repository.allTours().first().filter { it.serverId == serverId }
                        .forEach { repository.deleteTour(it.id) }
                    TourListSignal.changed()
                    // Called only after the server delete and the local deletes have finished.
                    onDone()
                }
                .onFailure { internalError.value = UiText.of(R.string.record_servertour_delete_failed) }
        }
    }
}
