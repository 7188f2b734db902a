package app.soldaria

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.res.stringResource
import app.soldaria.importing.ImportIntent
import app.soldaria.importing.incomingGpx
import app.soldaria.recording.RecordIntent
import app.soldaria.recording.RecordingState
import app.soldaria.shortcuts.syncShortcuts
import app.soldaria.tracker.TrackerReturn
import app.soldaria.tracker.completionFromDeepLink
import app.soldaria.ui.AppFormats
import app.soldaria.ui.LocalFormats
import app.soldaria.ui.SoldariaTheme
import app.soldaria.ui.ShellIntent
import app.soldaria.ui.linkTarget
import app.soldaria.ui.localizedContext
import app.soldaria.ui.shellTarget
import app.soldaria.ui.syncSystemLocale
import app.soldaria.widget.RecordWidget
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    // Install the saved language as the *base context* before the theme
    // is resolved, so resources are looked up in that language.
    override fun attachBaseContext(newBase: Context) {
        // Runs before onCreate. If the application is not a SoldariaApp or has no last account,
        // lang is null and that null is passed to localizedContext.
        val lang = (newBase.applicationContext as? SoldariaApp)
            ?.settings?.lastAccount?.language
        super.attachBaseContext(localizedContext(newBase, lang))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val lang = (application as? SoldariaApp)?.settings?.lastAccount?.language
        syncSystemLocale(this, lang)

        // Only act on the intent that actually started *this* instance — not on
        // every configuration change (e.g. rotation), which would re-open a sheet.
        if (savedInstanceState == null) {
            readTrackerReturn(intent)
            readRecordIntent(intent)
            readShellTarget(intent)
            readImportIntent(intent)
        }
        // Keep the launcher shortcuts in sync with whether a recording is running.
        syncShortcuts(this, RecordingState.current.value != null)
        // Keep the home screen widget in sync.
        RecordWidget.push(this)
        // Edge-to-edge with transparent system bars.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        setContent {
            // The account drives the UI language and its units; it is collected
            // live, starting from the last known account.
            val app = application as? SoldariaApp
            // Without a SoldariaApp, account stays null and AppFormats gets no unit system.
            val account = app?.settings?.account
                ?.collectAsState(app.settings.lastAccount)
                ?.value
            SoldariaTheme {
                CompositionLocalProvider(LocalFormats provides AppFormats.of(
                    languageTag = stringResource(R.string.shared_language_tag),
                    unitSystem = account?.units,
                )) {
                    AppRoot()
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see this one. Unlike onCreate, there
        // is no restore guard here: every delivered intent is acted on.
        setIntent(intent)
        readTrackerReturn(intent)
        // A fresh tap on the start shortcut while running delivers here.
        readRecordIntent(intent)
        readShellTarget(intent)
        readImportIntent(intent)
    }

    // A tracker deep link that carries a completion: redeem its ticket first,
    // then report the return either way. Other links are only reported.
    private fun readTrackerReturn(intent: Intent?) {
        val uri = intent?.dataString
        val completion = completionFromDeepLink(uri)
        val app = application as? SoldariaApp
        if (completion != null && app != null) {
            // Launched rather than awaited, so onCreate and onNewIntent return without waiting for
            // the network call.
            app.appScope.launch {
                try {
                    app.apiClient.trackerComplete(
                        completion.provider,
                        completion.state,
                        completion.ticket,
                    )
                } catch (t: Throwable) {
                    // Non-critical: the return is still reported.
                    Log.w("Soldaria", "Tracker-Verknüpfung nicht eingelöst", t)
                }
                // Reported only after the redeem call has returned or failed, so whoever observes
                // the return sees the ticket already redeemed when it worked.
                TrackerReturn.report(uri)
            }
        } else {
            TrackerReturn.report(uri)
        }
    }

    // A record action from the launch intent: stash the one-shot request.
    private fun readRecordIntent(intent: Intent?) {
        RecordIntent.fromLaunch(intent?.action)
    }

    // A launcher shortcut names a top-level tab; failing that, a public web
    // link may name one.
    private fun readShellTarget(intent: Intent?) {
        // A shortcut action wins; the data link is consulted only when the action names no tab.
        val target = shellTarget(intent?.action) ?: linkTarget(intent?.dataString)
        target?.let(ShellIntent::request)
    }

    // Android share target: the pure [incomingGpx] layer decides whether the
    // intent names a GPX route at all; only then is it queued for import.
    private fun readImportIntent(intent: Intent?) {
        intent ?: return
        val stream = readStream(intent)
        // A shared stream in EXTRA_STREAM takes precedence over the intent's data URI; the data
        // URI is only the fallback.
        val dataUri = stream ?: intent.data
        // Only content:// URIs get their display name looked up.
        val shared = dataUri?.takeIf { it.scheme == "content" }
        incomingGpx(
            action = intent.action,
            type = intent.type,
            data = intent.dataString,
            stream = stream?.toString(),
            name = shared?.let { displayName(it) },
        )?.let { wish ->
            ImportIntent.request(wish)
        }
    }

    @Suppress("DEPRECATION") // the non-deprecated overload arrived with API 33
    private fun readStream(intent: Intent): Uri? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        } else {
            intent.getParcelableExtra(Intent.EXTRA_STREAM)
        }

    // How the sender named the shared file, or null if it can't be read.
    private fun displayName(uri: Uri): String? =
        try {
            contentResolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME),
                null, null, null)?.use { cursor ->
                if (!cursor.moveToFirst()) null else cursor.getString(0)
            }
        } catch (t: Throwable) {
            // Any failure, such as a missing permission or a provider error, just drops the file
            // name; the import request is still built.
            null
        }
}
