/*
 * Wraps Play in-app updates: pruefe asks Play for the current update info, publishes download
 * progress, the offered version and the last recorded prompt through state flows, then uses
 * updateAction to decide whether to launch a flexible or an immediate update flow. A listener
 * registered when the manager is created keeps the download flow current between checks.
 * installiere hands a finished download back to Play. The last prompt is kept in shared
 * preferences and read lazily on the first check. flowReturn records an opened flexible flow so
 * that the next check is skipped.
 */
package app.soldaria.update

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.tasks.await

private const val KEY_ASKED_AT = "askedAt"
private const val KEY_ASKED_VERSION = "askedVersion"
/**
 * Passed as the request code to startUpdateFlowForResult for both flexible and immediate flows.
 */
private const val REQUEST_CODE = 4713

/**
 * Holt In-App-Updates über Play und hält Download-Stand, angebotene Version
 * und die zuletzt gestellte Rückfrage bereit.
 */
class UpdateGate(context: Context) {

    /**
     * Set only after the stored prompt has been read, so that loadAsked touches the preferences
     * once per instance.
     */
    private var askedLoaded = false

    private val _download = MutableStateFlow<UpdateDownload?>(null)

    /** Stand eines laufenden Play-Downloads; null, solange Play nichts herunterlädt. */
    val download: StateFlow<UpdateDownload?> = _download

    private val appContext = context.applicationContext

    /**
     * Lazy, so the file is opened on first use, either by loadAsked on the IO dispatcher or by
     * markAsked on the caller's thread.
     */
    private val prefs: SharedPreferences by lazy {
        appContext.getSharedPreferences("soldaria-update", Context.MODE_PRIVATE)
    }

    private val _asked = MutableStateFlow<UpdateAsked?>(null)

    /** Zuletzt gestellte Rückfrage, erst nach dem ersten Laden aus dem Speicher gefüllt. */
    val asked: StateFlow<UpdateAsked?> = _asked

    private val _playVersion = MutableStateFlow<Long?>(null)

    /** Von Play angebotene Version; 0, wenn Play keinen Stand liefert. */
    val playVersion: StateFlow<Long?> = _playVersion

    private val flowReturn = FlowReturn()

    /**
     * Maps every install-state event through downloadState, so statuses other than pending,
     * downloading and downloaded reset the flow to null.
     */
    private val listener = InstallStateUpdatedListener { state ->
        _download.value = downloadState(state.installStatus(), state.bytesDownloaded(), state.totalBytesToDownload())
    }

    // Ohne Play-Zugang bleibt der Manager null.
    private val manager: AppUpdateManager? = runCatching {
        // The listener is registered once at construction, so progress arrives even while no check
        // is running; a failure leaves manager null and is only logged.
        AppUpdateManagerFactory.create(context.applicationContext).also { found ->
            found.registerListener(listener)
        }
    }.onFailure { Log.d("Soldaria", "Kein Play-Zugang für Updates: ${it.message}") }.getOrNull()

    /** Liest die gespeicherte Rückfrage einmalig; ein bereits gesetzter Wert wird nicht überschrieben. */
    private suspend fun loadAsked() {
        if (askedLoaded) return
        val stored = withContext(Dispatchers.IO) {
            val version = prefs.getLong(KEY_ASKED_VERSION, 0L)
            // A missing or zero version counts as nothing stored, so asked stays null.
            if (version > 0L) UpdateAsked(version, prefs.getLong(KEY_ASKED_AT, 0L)) else null
        }
        askedLoaded = true
        // A prompt set by markAsked before this read finished is newer than the stored one and is
        // kept.
        if (_asked.value == null) {
            _asked.value = stored
        }
    }

    fun markAsked(versionCode: Long) {
        // Codes of zero or below are ignored, which keeps 0 free to mean "nothing stored" in
        // loadAsked.
        if (versionCode <= 0) return
        val now = System.currentTimeMillis()
        // apply writes in the background, while the flow is updated at once.
        prefs.edit().putLong(KEY_ASKED_VERSION, versionCode).putLong(KEY_ASKED_AT, now).apply()
        _asked.value = UpdateAsked(versionCode, now)
    }

    /**
     * Fragt bei Play den Update-Stand ab und startet je nach Lage ein
     * flexibles oder sofortiges Update.
     */
    suspend fun pruefe(activity: Activity?, installedVersionCode: Long, minVersionCode: Long, busy: Boolean) {
        // Rückkehr aus einem gerade geöffneten Update-Ablauf löst keine neue Prüfung aus.
        if (flowReturn.consume()) return
        // Runs after consume, so a pending flow-return marker is cleared even when the check is
        // skipped as busy.
        if (busy) return
        // Must precede the FLEXIBLE branch, which reads _asked.value through alreadyAsked.
        loadAsked()
        val manager = manager ?: run {
            // 0 means Play gave no answer, as distinct from null, which means no check has run
            // yet.
            _playVersion.value = 0L
            return
        }
        val info = runCatching {
            manager.appUpdateInfo.await()
        }.getOrElse {
            Log.d("Soldaria", "Kein Update-Stand von Play: ${it.message}")
            _playVersion.value = 0L
            return
        }
        val downloaded = info.installStatus() == InstallStatus.DOWNLOADED
        // Sets the same mapping the listener uses, so the flow is correct even if no listener
        // event has arrived yet.
        _download.value = downloadState(info.installStatus(), info.bytesDownloaded(), info.totalBytesToDownload())
        _playVersion.value = playOfferedVersion(
            info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE,
            playInFlight(info.updateAvailability(), info.installStatus()),
            info.availableVersionCode(),
            installedVersionCode < minVersionCode,
            info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE),
            info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
        )

        val action = updateAction(
            installedVersionCode,
            minVersionCode,
            info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE,
            downloaded,
            false,
            info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
        )
        when (action) {
            // Nothing is started for INSTALL; a finished download is installed only through
            // installiere.
            UpdateAction.INSTALL, UpdateAction.NONE -> Unit
            UpdateAction.FLEXIBLE -> {
                // Dieselbe Version wird nur einmal nachgefragt.
                val version = info.availableVersionCode().toLong()
                if (info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE) &&
                    !alreadyAsked(version, _asked.value, System.currentTimeMillis())
                ) {
                    // The prompt is recorded only when Play reports the flow as started, so a
                    // failed launch is retried on the next check.
                    if (starte(activity, info, AppUpdateType.FLEXIBLE)) {
                        markAsked(version)
                    }
                }
            }
            UpdateAction.IMMEDIATE -> {
                if (info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                    // Immediate flows are not recorded with markAsked, so each check may launch
                    // one again.
                    starte(activity, info, AppUpdateType.IMMEDIATE)
                }
            }
        }
    }

    fun installiere() {
        // Cleared first so observers drop the Ready state before Play installs the download.
        _download.value = null
        manager?.completeUpdate()
    }

    private fun starte(activity: Activity?, info: AppUpdateInfo, typ: Int): Boolean {
        val manager = manager ?: return false
        val result = runCatching {
            // A null activity throws inside runCatching, so the failure is logged and false is
            // returned.
            manager.startUpdateFlowForResult(info, activity!!, AppUpdateOptions.newBuilder(typ).build(), REQUEST_CODE)
        }
        // Only flexible flows mark a return, so the check that follows closing one is skipped.
        if (result.getOrNull() == true && typ == AppUpdateType.FLEXIBLE) {
            flowReturn.opened()
        }
        result.onFailure { Log.d("Soldaria", "Update-Ablauf nicht gestartet: ${it.message}") }
        return result.getOrDefault(false)
    }
}

/** Läuft bei Play bereits ein Update (angestoßen, ladend, installierend oder fertig geladen)? */
fun playInFlight(availability: Int, installStatus: Int): Boolean =
    availability == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS ||
        installStatus == InstallStatus.PENDING ||
        installStatus == InstallStatus.DOWNLOADING ||
        installStatus == InstallStatus.INSTALLING ||
        installStatus == InstallStatus.DOWNLOADED

fun downloadState(installStatus: Int, bytesDownloaded: Long, totalBytes: Long): UpdateDownload? =
    when (installStatus) {
        // Pending has no byte counts yet, so progress is reported without a percentage.
        InstallStatus.PENDING -> UpdateDownload.Loading(null)
        InstallStatus.DOWNLOADING -> UpdateDownload.Loading(downloadPercent(bytesDownloaded, totalBytes))
        // Installing, failed and all other statuses fall through to null.
        InstallStatus.DOWNLOADED -> UpdateDownload.Ready
        else -> null
    }
