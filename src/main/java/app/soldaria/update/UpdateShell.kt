package app.soldaria.update

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import app.soldaria.BuildConfig
import app.soldaria.SoldariaApp
import app.soldaria.R
import app.soldaria.ui.Ink
import app.soldaria.ui.LocalFormats
import app.soldaria.ui.NightSurface
import app.soldaria.ui.Sun

/** Zählt jedes ON_RESUME mit und prüft danach auf Aktualisierungen. Den
 *  Release-Stand holt es nur, wenn schon ein Resume gezählt wurde und keine
 *  Fahrt läuft; die Prüfung selbst erhält den Fahrtzustand mit. */
@Composable
fun UpdateCheck(app: SoldariaApp, busy: Boolean) {
    // Without an activity, no observer is registered and no check runs.
    val activity = LocalActivity.current ?: return
    val owner = LocalLifecycleOwner.current
    // Anzahl der bisherigen ON_RESUME-Ereignisse.
    val zurueckgekehrt = remember { androidx.compose.runtime.mutableIntStateOf(0) }
    // Keyed on the lifecycle: the observer is removed and re-added when the owner changes, and
    // removed when this composable leaves.
    androidx.compose.runtime.DisposableEffect(owner.lifecycle) {
        val beobachter =
            androidx.lifecycle.LifecycleEventObserver { _, ereignis ->
                if (ereignis == androidx.lifecycle.Lifecycle.Event.ON_RESUME) {
                    zurueckgekehrt.intValue += 1
                }
            }
        // A newly added observer is brought up to the lifecycle's current state, so on an already
        // resumed screen the first ON_RESUME is counted right away.
        owner.lifecycle.addObserver(beobachter)
        onDispose { owner.lifecycle.removeObserver(beobachter) }
    }
    // Reruns on every counted resume and on every change of busy. While the count is still 0, or
    // during a trip, only the gate check runs, against the last known minimum. If the fetch fails,
    // the check still runs with the previous minimum.
    androidx.compose.runtime.LaunchedEffect(zurueckgekehrt.intValue, busy) {
        // Fehler beim Abruf werden verschluckt; es gilt dann der bisherige Stand.
        if (zurueckgekehrt.intValue != 0 && !busy) {
            runCatching { app.apiClient.refreshAppRelease() }
        }
        val minCode = app.apiClient.minAppVersionCode.value
        app.updateGate.pruefe(activity, BuildConfig.VERSION_CODE, minCode, busy)
    }
}

@Composable
fun UpdateBar(app: SoldariaApp, busy: Boolean) {
    val ctx = LocalContext.current
    val download by app.updateGate.download.collectAsState()
    val bereit = download == UpdateDownload.Ready
    val laeuft = download as? UpdateDownload.Loading
    val release by app.apiClient.latestApp.collectAsState()
    val askedAt by app.updateGate.asked.collectAsState()
    val playVersion by app.updateGate.playVersion.collectAsState()
    val minCode by app.apiClient.minAppVersionCode.collectAsState()
    // Versionsnummer dieses Builds.
    val eigene = BuildConfig.VERSION_CODE
    // Read once and kept for as long as this composable stays in the composition.
    val fromPlay = remember { installedFromPlay(ctx) }
    val anzeigen = storeHint(
        eigene, minCode, release, System.currentTimeMillis(),
        bereit, fromPlay, askedAt, busy, playVersion,
    )

    // Order matters: a trip hides everything, a finished download wins over a running one, and the
    // store hint comes last.
    when {
        // Während einer Fahrt wird keine Leiste gezeigt.
        busy -> Unit
        bereit -> Bar(
            text = stringResource(R.string.record_update_ready),
            action = stringResource(R.string.record_update_restart),
            onAction = { app.updateGate.installiere() },
        )
        laeuft != null -> LoadingBar(laeuft.percent)
        anzeigen -> Bar(
            text = stringResource(R.string.record_update_available),
            action = stringResource(R.string.record_update_open),
            onAction = {
                // Wer den Store öffnet, hat den Hinweis gesehen: die Version gilt
                // als gefragt.
                app.updateGate.markAsked(release?.versionCode ?: 0L)
                openStorePage(ctx)
            },
            // Unter der Mindestversion lässt sich der Hinweis nicht wegklicken.
            onDismiss = if (eigene < minCode) null
                else ({ app.updateGate.markAsked(release?.versionCode ?: 0L) }),
        )
    }
}

/** Gemeinsamer Rahmen der Leisten: abgerundete Fläche mit Text, Aktionen
 *  rechts daneben und einer Überlagerung darüber. */
@Composable
private fun BarFrame(
    text: String,
    overlay: @Composable BoxScope.() -> Unit = { defaultOverlay() },
    trailing: @Composable RowScope.() -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp, vertical = 8.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(NightSurface),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 4.dp, end = 4.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight gives the text all the width the actions leave, so the buttons keep their
            // size.
            Text(
                text = text,
                color = Ink,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.weight(1f),
            )
            trailing()
        }
        // Drawn after the row, so it lies on top of the text and buttons.
        overlay()
    }
}

@Composable
fun Bar(
    text: String,
    action: String,
    onAction: () -> Unit,
    /** Ohne Handler wird kein Schließen-Knopf gezeigt. */
    onDismiss: (() -> Unit)? = null,
) {
    BarFrame(
        text = text,
        trailing = {
            TextButton(onClick = onAction) { Text(action) }
            if (onDismiss != null) {
                IconButton(onClick = onDismiss) { DismissIcon() }
            }
        },
    )
}

/**
 * Leiste während des Downloads: ein Balken unten am Rand, bestimmt sobald ein
 * Prozentwert vorliegt, sonst unbestimmt, dazu rechts die Prozentanzeige.
 */
@Composable
fun LoadingBar(percent: Int?) {
    val fmt = LocalFormats.current
    // Ziffern gleicher Breite für die Prozentzahl.
    val zahlStil = MaterialTheme.typography.labelLarge.copy(fontFeatureSettings = "tnum")
    BarFrame(
        text = stringResource(R.string.record_update_loading),
        // Unten am Rand, quer über die volle Breite.
        overlay = {
            val stil = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(3.dp)
            val spur = Ink.copy(alpha = 0.12f)
            if (percent != null) {
                // Der Fortschritt wird animiert, statt zu springen.
                val ziel by animateFloatAsState(targetValue = percent / 100f, label = "update-progress")
                LinearProgressIndicator(
                    progress = { ziel },
                    modifier = stil,
                    color = Sun,
                    trackColor = spur,
                    strokeCap = StrokeCap.Butt,
                    // Ohne Lücke zwischen Balken und Spur und ohne Endmarke.
                    gapSize = 0.dp,
                    drawStopIndicator = {},
                )
            } else {
                // Ohne Prozentwert: unbestimmter Balken.
                LinearProgressIndicator(
                    modifier = stil,
                    color = Sun,
                    trackColor = spur,
                    strokeCap = StrokeCap.Butt,
                    gapSize = 0.dp,
                )
            }
        },
        trailing = {
            // Knopf ohne Aktion, aus der Semantik genommen; dient nur der Anzeige.
            TextButton(onClick = {}, modifier = Modifier.clearAndSetSemantics {}) {
                LoadingLabel(fmt, zahlStil, percent)
            }
        },
    )
}

/**
 * Ob die App über den Play Store installiert wurde; im Fehlerfall false.
 */
private fun installedFromPlay(ctx: Context): Boolean = runCatching {
    val pm = ctx.packageManager
    // getInstallSourceInfo exists from API 30 onwards; older devices use the deprecated call. Any
    // exception, such as an unknown package, gives false.
    val quelle = if (Build.VERSION.SDK_INT >= 30) {
        pm.getInstallSourceInfo(ctx.packageName).installingPackageName
    } else {
        @Suppress("DEPRECATION")
        pm.getInstallerPackageName(ctx.packageName)
    }
    // A null installer never matches, so sideloaded installs count as not from Play.
    quelle == "com.android.vending"
}.getOrDefault(false)

/**
 * Opens the app's Play Store page. If no Play Store app can handle it, falls
 * back to the https Play URL.
 */
private fun openStorePage(ctx: Context) {
    // setPackage limits the intent to the Play Store app. If that app is missing, startActivity
    // throws ActivityNotFoundException and the web page is opened instead.
    val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${ctx.packageName}"))
        .setPackage("com.android.vending")
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        ctx.startActivity(market)
    } catch (_: ActivityNotFoundException) {
        ctx.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=${ctx.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}
