/*
 * Keeps the app's preferences in one Preferences DataStore file, written through suspend setters
 * and read through Flow classes that receive store.data and this instance. At construction the
 * account flow is read once, blocking, to fill lastAccount, while currentAccount reads a fresh
 * value on each call. Login state is a token plus a revocation mark: setLogin clears the mark,
 * revokeToken sets it only when isRevocation agrees, and clearLogin removes both but keeps the
 * server and email.
 */
package app.soldaria.upload

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/** The app's settings: account, language, units, flags, camera and map choices (DataStore). */
class Settings(
    context: Context,
    scope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob()),
) {
    /**
     * By default the store's background work runs on the IO dispatcher under a SupervisorJob, so
     * one failed child does not cancel the scope.
     */
    private val store: DataStore<Preferences> = PreferenceDataStoreFactory.create(scope = scope) {
        context.preferencesDataStoreFile("settings")
    }

    /**
     * These names are the identifiers stored on disk; renaming one loses the value saved under the
     * old name.
     */
    internal val keyServer = stringPreferencesKey("server")
    internal val keyToken = stringPreferencesKey("token")
    internal val keyEmail = stringPreferencesKey("email")
    internal val keyLanguage = stringPreferencesKey("language")
    internal val keyUnits = stringPreferencesKey("units")
    internal val keyWebSessionToken = stringPreferencesKey("web_session_token")
    internal val keyCameraAspect = stringPreferencesKey("camera_aspect")
    internal val keyMapMode = stringPreferencesKey("map_mode")
    /**
     * Holds the mark from devSeedPlan; seedDev passes the stored value back to devSeedPlan on
     * later runs.
     */
    internal val keyDevSeed = stringPreferencesKey("dev_seed")
    internal val keyAutoPhotos = booleanPreferencesKey("auto_photos")
    /**
     * Set only by revokeToken, cleared by setLogin and removed by clearLogin.
     */
    internal val keyTokenRevoked = booleanPreferencesKey("token_revoked")
    internal val keyOnboardingDone = booleanPreferencesKey("onboarding_done")
    internal val keyCameraGrid = booleanPreferencesKey("camera_grid")
    internal val keyCameraLevel = booleanPreferencesKey("camera_level")
    internal val keyCameraToGallery = booleanPreferencesKey("camera_to_gallery")
    internal val keyCollapseHintDone = booleanPreferencesKey("collapse_hint_done")
    internal val keyMapZoom = doublePreferencesKey("map_zoom")
    /**
     * A string set, so marking the same permission twice stores it once.
     */
    internal val keyAskedPermissions = stringSetPreferencesKey("asked_permissions")

    /** The account of the latest snapshot, for synchronous reads. */
    @Volatile
    var lastAccount: Account

    val account: Flow<Account> = AccountFlow(store.data, this)
    val askedPermissions: Flow<Set<String>> = AskedPermissionsFlow(store.data, this)
    val cameraAspect: Flow<String?> = CameraAspectFlow(store.data, this)
    val cameraGrid: Flow<Boolean> = CameraGridFlow(store.data, this)
    val cameraLevel: Flow<Boolean> = CameraLevelFlow(store.data, this)
    val cameraToGallery: Flow<Boolean> = CameraToGalleryFlow(store.data, this)
    val collapseHintDone: Flow<Boolean> = CollapseHintFlow(store.data, this)
    val mapView: Flow<Pair<String?, Double?>> = MapPrefsFlow(store.data, this)

    init {
        // attachBaseContext reads lastAccount before anything collects.
        lastAccount = runBlocking { account.first() }
    }

    /**
     * Takes the first value of the flow on each call instead of returning lastAccount.
     */
    suspend fun currentAccount(): Account = account.first()

    /**
     * Whitespace and any trailing '/' characters are removed, so ApiClient can append paths that
     * start with '/'.
     */
    suspend fun setServer(url: String) = store.edit { it[keyServer] = url.trim().trimEnd('/') }

    suspend fun setLogin(email: String, token: String) = store.edit {
        it[keyEmail] = email
        it[keyToken] = token
        // A new login clears any revocation mark left by an earlier 401.
        it[keyTokenRevoked] = false
    }

    /** A 401 for [token]: the login is dropped unless it was renewed meanwhile or we sign out. */
    suspend fun revokeToken(token: String, signingOut: Boolean) = store.edit {
        // The check runs inside the edit transaction, and DataStore runs edits one after another,
        // so the comparison and the removal see the same stored token.
        if (isRevocation(token, it[keyToken], signingOut)) {
            it.remove(keyToken)
            it[keyTokenRevoked] = true
        }
    }

    /** Sign-out: drops the token, its revocation mark and the web session token; the server stays. */
    suspend fun clearLogin() = store.edit {
        it.remove(keyToken)
        it.remove(keyTokenRevoked)
        it.remove(keyWebSessionToken)
    }

    suspend fun setWebSessionToken(token: String?) = store.edit(setWebSessionTokenEdit(token))
    suspend fun setLanguage(code: String?) = store.edit(setLanguageEdit(code))
    suspend fun setUnits(code: String?) = store.edit(setUnitsEdit(code))
    suspend fun setAutoPhotos(on: Boolean) = store.edit { it[keyAutoPhotos] = on }
    suspend fun setCameraToGallery(on: Boolean) = store.edit { it[keyCameraToGallery] = on }
    suspend fun setCameraGrid(on: Boolean) = store.edit { it[keyCameraGrid] = on }
    suspend fun setCameraLevel(on: Boolean) = store.edit { it[keyCameraLevel] = on }
    suspend fun setCameraAspect(aspect: String) = store.edit { it[keyCameraAspect] = aspect }
    suspend fun markOnboardingDone() = store.edit { it[keyOnboardingDone] = true }
    suspend fun markCollapseHintDone() = store.edit { it[keyCollapseHintDone] = true }

    suspend fun markPermissionAsked(key: String) = store.edit {
        // Read, modify and write happen inside one edit, so two concurrent marks cannot drop each
        // other.
        it[keyAskedPermissions] = (it[keyAskedPermissions] ?: emptySet()) + key
    }

    /**
     * Mode and zoom are written in one transaction, so a snapshot never holds one without the
     * other.
     */
    suspend fun saveMapView(mode: String, zoom: Double) = store.edit {
        it[keyMapMode] = mode
        it[keyMapZoom] = zoom
    }

    /** Debug only: writes the dev credentials once ([devSeedPlan]), or only the server. */
    internal suspend fun seedDev(debug: Boolean, server: String, email: String, token: String) {
        // Reads the stored seed mark once; the choice of what to write belongs to devSeedPlan.
        val seed = devSeedPlan(debug, server, email, token, store.data.first()[keyDevSeed])
        if (seed != null) {
            // All four values and the mark are written in one transaction.
            store.edit {
                it[keyServer] = seed.server
                it[keyEmail] = seed.email
                it[keyToken] = seed.token
                it[keyDevSeed] = seed.mark
            }
        } else {
            // When no seed is planned, devServerOnly may still return a server, which then goes
            // through setServer and its trimming.
            devServerOnly(debug, server, token)?.let { setServer(it) }
        }
    }
}
