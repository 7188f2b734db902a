/*
 * Application object that owns the app-wide services, most of them built lazily on first access.
 * It also owns a scope on the default dispatcher with a SupervisorJob, so one failing child does
 * not cancel its siblings. onCreate blocks until the dev seeding and a first account read finish,
 * before any screen runs. The server and map style URLs are derived from settings.lastAccount. On
 * memory pressure, the web page store is trimmed.
 */
package app.soldaria

import android.app.Application
import androidx.work.Configuration
import java.io.File
import app.soldaria.data.SoldariaDb
import app.soldaria.data.TourRepository
import app.soldaria.recording.AppInterruptionEffects
import app.soldaria.recording.InterruptionEffects
import app.soldaria.ui.WebCache
import app.soldaria.ui.WebScreenStore
import app.soldaria.update.UpdateGate
import app.soldaria.upload.ApiClient
import app.soldaria.upload.Settings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.maplibre.android.MapLibre

/** The application: holds the settings, the server client, the tour store and the app-lifetime scope. */
class SoldariaApp : Application(), Configuration.Provider {

    /** Work that outlives a screen. */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Built on first access. The api client pulls it in when the client is first built.
     */
    val settings by lazy { Settings(this) }
    val apiClient by lazy { ApiClient(settings) }
    /**
     * The database is built on first use of the repository, with filesDir as its file root.
     */
    val repository by lazy { TourRepository(SoldariaDb.build(this), filesDir) }

    override fun onCreate() {
        super.onCreate()
        // Debug builds take the dev credentials once; reading the account afterwards refreshes lastAccount.
        runBlocking {
            settings.seedDev(BuildConfig.DEBUG, BuildConfig.DEV_SERVER, BuildConfig.DEV_EMAIL, BuildConfig.DEV_TOKEN)
            settings.currentAccount()
        }
    }

    /** The account's server, without a trailing slash. */
    fun serverUrl(): String = settings.lastAccount.serverUrl

    /** MapLibre is set up once, before the first map view is built. */
    fun ensureMapLibre() {
        MapLibre.getInstance(this)
    }

    /** The map style the account's server serves. */
    fun mapStyleUrl(): String = "${serverUrl()}/map/style.json"

    /** What a pass over interrupted recordings does in the app. */
    val interruptionEffects: InterruptionEffects by lazy { AppInterruptionEffects(this) }

    /** WorkManager starts on its first use with this configuration (no start-up provider needed). */
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    /** In-app updates through Play. */
    val updateGate by lazy { UpdateGate(this) }

    /** The web pages' states (one WebView each) and their file cache. */
    val webScreens = WebScreenStore()
    /**
     * Files go under cacheDir/web. The directory is only referenced on first access.
     */
    val webCache by lazy { WebCache(File(cacheDir, "web")) }

    /** Under memory pressure only the newest web page keeps its WebView. */
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Runs for every trim level, after the platform's own handling.
        webScreens.trimToNewest()
    }
}
