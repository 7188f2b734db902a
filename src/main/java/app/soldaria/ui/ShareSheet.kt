/*
 * Shows the share options of a server tour in the shared OptionSheet. It has one single-choice
 * group for the visibility, one action that copies the link, and a confirm that opens the system
 * share chooser. The picked visibility is kept locally in chosen so the sheet redraws at once, and
 * every pick is also passed on straight away. While chosen is PRIVATE, the copy action carries a
 * lock text and confirm is disabled, so the link can be neither copied nor sent.
 */
package app.soldaria.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import app.soldaria.R
import app.soldaria.SoldariaApp

/**
 * Group id shared by the spec and by onPick, which uses it to tell the visibility group apart from
 * the link action.
 */
private const val GROUP_VISIBILITY = "visibility"

/**
 * Teilen einer Server-Tour: die Sichtbarkeit wählen (geht sofort an [onVisibility]) und den Link
 * senden oder kopieren. Eine private Tour hat keinen Link, den andere öffnen könnten.
 */
@Composable
fun ShareSheet(
    serverId: String,
    title: String?,
    visibility: Visibility,
    onDismiss: () -> Unit,
    onVisibility: (Visibility) -> Unit,
) {
    val context = LocalContext.current
    // The link is built from the server URL of the application object, so the application context
    // must be a SoldariaApp.
    val link = shareLink(serverId, (context.applicationContext as SoldariaApp).serverUrl())
    // Seeded once from visibility; because remember has no key, a later change of the parameter
    // does not reset it.
    var chosen by remember { mutableStateOf(visibility) }
    // Without a title, the generic subject string serves both as the share subject and as the clip
    // label.
    val subject = title ?: stringResource(R.string.record_share_subject)
    val chooser = stringResource(R.string.record_share_chooser)
    val copied = stringResource(R.string.shared_share_copied)
    // Non-null exactly when PRIVATE is chosen; the same value locks the copy action and disables
    // confirm.
    val locked = if (chosen == Visibility.PRIVATE) stringResource(R.string.record_share_locked) else null
    OptionSheet(
        spec = SheetSpec(
            title = stringResource(R.string.record_share_title),
            subtitle = link,
            groups = listOf(
                SheetGroup(
                    id = GROUP_VISIBILITY,
                    choice = SheetChoice.SINGLE,
                    options = Visibility.selectable(GALLERY_AVAILABLE).map {
                        // Only the visibilities selectable with GALLERY_AVAILABLE are offered,
                        // each with its label and its explanation as detail.
                        SheetOption(it.key, stringResource(it.labelRes), detail = stringResource(it.explanationRes))
                    },
                ),
                SheetGroup(
                    id = "link",
                    choice = SheetChoice.ACTION,
                    options = listOf(SheetOption("copy", stringResource(R.string.shared_share_copy), locked = locked, icon = "link")),
                ),
            ),
            confirmLabel = stringResource(R.string.record_share_send),
            confirmEnabled = locked == null,
        ),
        selected = mapOf(GROUP_VISIBILITY to setOf(chosen.key)),
        onPick = { group, option ->
            if (group == GROUP_VISIBILITY) {
                // The new visibility goes out on the pick itself, not on confirm, and the sheet
                // stays open.
                chosen = Visibility.fromKey(option)
                onVisibility(chosen)
            } else {
                (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                    .setPrimaryClip(ClipData.newPlainText(subject, link))
                Toast.makeText(context, copied, Toast.LENGTH_SHORT).show()
            }
        },
        onDismiss = onDismiss,
        onConfirm = {
            val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, link)
            context.startActivity(Intent.createChooser(send, chooser).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            onDismiss()
        },
    )
}
