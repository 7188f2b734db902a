/*
 * Mirrors two settings flows as eagerly started StateFlows in viewModelScope and forwards writes
 * to Settings in launched coroutines. Reads change only once the store emits the new value.
 */
package app.soldaria.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.soldaria.upload.Settings

import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Exposes and updates the device settings for automatic photos and
 * camera-to-gallery.
 */
class DeviceViewModel(
    private val settings: Settings,
) : ViewModel() {
    /**
     * Holds false until settings.account first emits; only its autoPhotos field is kept.
     */
    val autoPhotos: StateFlow<Boolean> = settings.account
        .map { it.autoPhotos }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /**
     * Holds true before the first emission.
     */
    val cameraToGallery: StateFlow<Boolean> = settings.cameraToGallery
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)

    fun setAutoPhotos(value: Boolean) {
        viewModelScope.launch { settings.setAutoPhotos(value) }
    }

    fun setCameraToGallery(value: Boolean) {
        viewModelScope.launch { settings.setCameraToGallery(value) }
    }
}
