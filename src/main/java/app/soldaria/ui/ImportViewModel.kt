/*
 * Runs one GPX import on the IO dispatcher and publishes its progress as a State flow. The state
 * is Working with a step text while the file is read, the media are prepared and the upload runs,
 * then it ends as Failed or Complete. Any exception becomes Failed, with a server error as the
 * fallback text. Temporary files that media preparation adds to the shared list are deleted
 * afterwards, whether or not the import succeeded.
 */
package app.soldaria.ui

import android.net.Uri

import androidx.annotation.StringRes
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.soldaria.R
import app.soldaria.SoldariaApp
import app.soldaria.upload.TimeSpan
import app.soldaria.upload.zoneAt

import java.io.File
import java.time.Instant
import java.time.ZoneId

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Import einer GPX-Datei samt Fotos und Videos: lesen, Medien vorbereiten, über den Server
 * als neue Tour anlegen. Die Zeitspanne der Strecke ersetzt fehlende Aufnahmezeiten, die Zone
 * an ihrem ersten Punkt liest Fotostempel ohne eigene Angabe.
 */
class ImportViewModel(val app: SoldariaApp) : ViewModel() {

    sealed interface State {
        data object Idle : State
        /** Der laufende Schritt. */
        data class Working(@param:StringRes val step: Int) : State
        data class Failed(val message: UiText) : State
        /** Angelegt: [serverId] ist die neue Server-Tour. */
        data class Complete(val serverId: String) : State
    }

    /**
     * Only this class writes the state; the screen reads it through state.
     */
    private val intern = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = intern

    fun submit(gpxUri: Uri, title: String?, media: List<Uri>) {
        viewModelScope.launch(Dispatchers.IO) {
            val tempFiles = mutableListOf<File>()
            // importiere returns a Failed state itself for expected problems. Thrown errors are
            // caught by runCatching and turned into Failed through userMessage.
            intern.value = runCatching { importiere(gpxUri, title?.trim()?.ifBlank { null }, media, tempFiles) }
                .getOrElse { State.Failed(userMessage(it, R.string.record_import_error_server)) }
            // This runs after success and after a caught failure alike, because getOrElse returns
            // a state instead of rethrowing.
            tempFiles.forEach { it.delete() }
        }
    }

    private suspend fun importiere(gpxUri: Uri, title: String?, media: List<Uri>, tempFiles: MutableList<File>): State {
        if (!app.settings.currentAccount().loggedIn) return fehler(R.string.record_import_login_first)
        intern.value = State.Working(R.string.record_import_step_read)
        val resolver = app.contentResolver
        val gpx = readGpxText(resolver, gpxUri) ?: return fehler(R.string.record_import_error_gone)
        // This is only a substring test; no XML parsing happens here.
        if ("<gpx" !in gpx) return fehler(R.string.record_import_error_unreadable)
        // The first trkpt start tag is kept whole, so attribut can read its lat and lon later.
        val erster = Regex("<trkpt\\b[^>]*>").find(gpx)?.value ?: return fehler(R.string.record_import_error_empty)
        // Times are searched only after the first <trkpt, so a time in the file header is skipped.
        // Values that do not parse as Instant are dropped.
        val zeiten = Regex("<time>([^<]+)</time>").findAll(gpx.substringAfter("<trkpt"))
            .mapNotNull { runCatching { Instant.parse(it.groupValues[1].trim()).toEpochMilli() }.getOrNull() }.toList()
        if (zeiten.isEmpty()) return fehler(R.string.record_import_error_untimed)
        // An unknown zone (offline, no answer in time) stays null.
        val zone = runCatching { app.apiClient.zoneAt(attribut(erster, "lat"), attribut(erster, "lon"))?.let(ZoneId::of) }.getOrNull()
        intern.value = State.Working(R.string.record_import_step_media)
        // TimeSpan is built from the minimum and maximum, so it covers the whole track even if the
        // points' times are out of order.
        val vorbereitet = prepareImports(media, resolver, this, tempFiles, TimeSpan(zeiten.min(), zeiten.max()), zone)
        intern.value = State.Working(R.string.record_import_step_upload)
        return State.Complete(app.apiClient.importGpx(gpx, title, vorbereitet.map { it.medium to it.file }))
    }

    private fun fehler(@StringRes text: Int) = State.Failed(UiText.of(text))

    private fun attribut(tag: String, name: String) =
        Regex("\\b$name=\"([^\"]+)\"").find(tag)!!.groupValues[1].toDouble()
}
