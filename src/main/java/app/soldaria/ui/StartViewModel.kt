/*
 * Exposes the locally stored tours as a live flow from the repository and keeps its own state flow
 * of the user's server tours, which is filled at construction and again on each refresh. A
 * visibility change first rewrites the cached server list, then sends the change to the server. If
 * that call fails, the list is reloaded so the screen shows the server's state again.
 */
package app.soldaria.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.soldaria.data.TourEntity
import app.soldaria.data.TourRepository
import app.soldaria.upload.ApiClient
import app.soldaria.upload.ServerTour
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Start-Screen: liest lokale Touren live, listet die eigenen
 * Server-Touren, steuert die Sichtbarkeit.
 */
class StartViewModel(repository: TourRepository, private val apiClient: ApiClient) : ViewModel() {
    val localTours: Flow<List<TourEntity>> = repository.allTours()

    private val _serverTours = MutableStateFlow<List<ServerTour>>(emptyList())
    val serverTours: StateFlow<List<ServerTour>> = _serverTours

    init {
        // Runs as soon as the view model is created, so the server list starts loading before the
        // screen asks for it.
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            // A failing request leaves the current list unchanged, for example still empty right
            // after start.
            runCatching { apiClient.tourList() }.onSuccess { _serverTours.value = it }
        }
    }

    fun setVisibility(serverTourId: String, visibility: Visibility) {
        // Optimistisch lokal setzen, bei Fehler Liste neu laden.
        _serverTours.value = _serverTours.value.map {
            // Only the entry with the matching id gets the new key. An unknown id yields an equal
            // list with nothing changed.
            if (it.id == serverTourId) it.copy(visibility = visibility.key) else it
        }
        viewModelScope.launch {
            // The refresh on failure overwrites the optimistic value with whatever the server
            // returns.
            runCatching { apiClient.setVisibility(serverTourId, visibility.key) }
                .onFailure { refresh() }
        }
    }
}
