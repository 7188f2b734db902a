/*
 * Pure decision functions for in-app updates. Play's state and the server's minimum version are
 * turned into an action, and playOfferedVersion gives the version Play can deliver in the mode
 * that is needed. storeHint combines the server's latest release with Play's version and with the
 * last prompt, which alreadyAsked throttles to one a day. FlowReturn carries a one-shot flag from
 * opening a flexible flow to the next check.
 */
package app.soldaria.update

import app.soldaria.upload.AppRelease

/** Stand eines Play-Downloads. */
sealed class UpdateDownload {
    /** Lädt; [percent] ist null, solange Play keine Bytezahlen liefert. */
    data class Loading(val percent: Int?) : UpdateDownload()

    /** Fertig geladen, wartet auf den Neustart. */
    data object Ready : UpdateDownload()
}

/** Zuletzt gestellte Rückfrage: nach welcher Version und wann. */
data class UpdateAsked(val versionCode: Long, val atMs: Long)

/** Merkt sich, dass ein flexibler Update-Ablauf geöffnet wurde, bis zur nächsten Prüfung. */
class FlowReturn {
    private var offen = false

    fun opened() {
        offen = true
    }

    /** true genau einmal nach [opened]. */
    fun consume(): Boolean = offen.also { offen = false }
}

enum class UpdateAction { INSTALL, NONE, FLEXIBLE, IMMEDIATE }

/** Pause nach einer Rückfrage, bevor nach einer anderen Version gefragt wird. */
private const val ASK_PAUSE_MS = 24 * 60 * 60 * 1000L

/**
 * Was mit Plays Stand zu tun ist: ein fertiger Download wird installiert; unter der Mindestversion
 * wird sofort aktualisiert (auch ein schon angestoßenes Sofort-Update fortgesetzt), sonst flexibel.
 */
fun updateAction(
    installed: Long,
    min: Long,
    available: Boolean,
    downloaded: Boolean,
    busy: Boolean,
    devTriggeredInProgress: Boolean,
): UpdateAction = when {
    // Order matters: a finished download is installed even while busy or below the minimum, and
    // busy blocks every other action.
    downloaded -> UpdateAction.INSTALL
    busy -> UpdateAction.NONE
    // Example: installed 10, min 12, nothing listed as available but an immediate flow already
    // running still yields IMMEDIATE, so that flow is resumed.
    installed < min && (available || devTriggeredInProgress) -> UpdateAction.IMMEDIATE
    available -> UpdateAction.FLEXIBLE
    else -> UpdateAction.NONE
}

/** Die Version, die Play anbietet oder schon lädt; 0, wenn keine (oder nicht in der nötigen Art). */
fun playOfferedVersion(
    available: Boolean,
    inFlight: Boolean,
    availableVersionCode: Int,
    belowMin: Boolean,
    flexAllowed: Boolean,
    immAllowed: Boolean,
): Long =
    if (inFlight || available && (if (belowMin) immAllowed else flexAllowed)) availableVersionCode.toLong() else 0L

/** Dieselbe (oder eine ältere) Version wird nur einmal nachgefragt, eine andere frühestens nach einem Tag. */
fun alreadyAsked(version: Long, asked: UpdateAsked?, nowMs: Long): Boolean =
    asked != null && (asked.versionCode >= version || nowMs - asked.atMs < ASK_PAUSE_MS)

/**
 * Multiplying before dividing keeps integer precision: 512 of 2048 bytes gives 25. A total of zero
 * or less gives null, and bytes beyond the total are clamped to 100.
 */
fun downloadPercent(bytes: Long, total: Long): Int? =
    if (total <= 0) null else (bytes * 100 / total).toInt().coerceIn(0, 100)

/**
 * Ob die Leiste auf eine neuere Version im Store hinweist: nicht während einer Fahrt oder mit
 * fertigem Download; unter der Mindestversion immer; bei einer Play-Installation nicht, solange
 * Play noch prüft oder die Version selbst anbietet (dann fragt der flexible Ablauf); sonst einmal
 * je Version.
 */
fun storeHint(
    own: Long,
    minCode: Long,
    release: AppRelease?,
    nowMs: Long,
    ready: Boolean,
    fromPlay: Boolean,
    asked: UpdateAsked?,
    busy: Boolean,
    playVersion: Long?,
): Boolean {
    // Without a known release there is never a hint, whatever the other inputs are.
    val neu = release?.versionCode ?: return false
    return when {
        busy || ready || neu <= own -> false
        own < minCode -> true
        // With a Play install, a null playVersion or a Play version at least as new as the release
        // leaves the prompt to the flexible flow.
        fromPlay && (playVersion == null || playVersion >= neu) -> false
        else -> !alreadyAsked(neu, asked, nowMs)
    }
}
