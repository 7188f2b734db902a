/*
 * Renders the feedback form and its thank-you view in Compose. FeedbackScreen keeps all screen
 * state in saveable variables, and its local submit() moves the phase from EDIT to SENDING. A
 * successful send moves it to SENT and clears the draft; a failure returns it to EDIT with a
 * problem set. When the phase is SENT, the Thanks view replaces the whole form. Small private
 * helpers turn a kind string into an icon or a string resource. Any kind other than "bug" or
 * "idea" falls through to the question resources.
 */
package app.soldaria.ui

import android.os.Build
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material.icons.outlined.BugReport
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.material.icons.outlined.MailOutline
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.soldaria.BuildConfig
import app.soldaria.R
import java.io.IOException
import kotlinx.coroutines.launch

/** The feedback page: a choice of kind (bug, idea or question) picks the visible lead-in, the
 *  placeholder and the send label. Bug and idea may attach technical details through a checkbox
 *  that can reveal the pre-filled device lines. Errors keep the typed text.
 *  @param kind optional preselection (`bug`/`idea`/`question`) for entry points that know the intent. */
@Composable
fun FeedbackScreen(
    send: suspend (String, String, Map<String, String>?) -> Unit,
    back: () -> Unit,
    kind: String? = null,
) {
    // Survives rotation.
    var chosen by rememberSaveable { mutableStateOf(feedbackKind(kind)) }
    // Holds the untrimmed draft. Only the copy passed to send is trimmed, and the draft is cleared
    // only after a successful send, so an OFFLINE or FAILED result leaves it intact.
    var text by rememberSaveable { mutableStateOf("") }
    // Starts ticked, so kinds that offer technical details attach them unless the user opts out.
    // The value is kept while a kind without the checkbox is selected and comes back when the user
    // returns to bug or idea.
    var withContext by rememberSaveable { mutableStateOf(true) }
    // Only expands or collapses the preview rows. It has no effect on what submit sends.
    var showContext by rememberSaveable { mutableStateOf(false) }
    // Saveable, like the chosen kind above. A send in progress ends with the screen (see scope
    // below), so SENDING is saved as EDIT and the restored screen can send again.
    var phase by rememberSaveable(stateSaver = Saver({ if (it == FeedbackPhase.SENDING) FeedbackPhase.EDIT else it }, { it })) { mutableStateOf(FeedbackPhase.EDIT) }
    // Null means no message. TOO_SHORT clears itself while typing once the text passes
    // canSendFeedback; OFFLINE and FAILED stay until the next submit.
    var problem by rememberSaveable { mutableStateOf<FeedbackProblem?>(null) }
    // What the sent note was, for the thanks copy — the choice above may already have moved on.
    var sentKind by rememberSaveable { mutableStateOf(chosen) }
    // The launched send writes text, phase and problem after it resumes. Because these are state
    // variables, those writes recompose the screen.
    val scope = rememberCoroutineScope()
    val haptics = LocalHapticFeedback.current
    val focus = remember { FocusRequester() }
    // Read from a string resource so the tag follows the current locale. Changing the locale
    // yields a new tag and rebuilds the details map below.
    val language = stringResource(R.string.shared_language_tag)
    // Keyed on language only. The version name and the Build fields are fixed for the process, so
    // the tag is the only input that can change while the screen lives.
    val context = remember(language) {
        appFeedbackContext(
            BuildConfig.VERSION_NAME,
            Build.MANUFACTURER,
            Build.MODEL,
            Build.VERSION.RELEASE,
            Build.VERSION.SDK_INT,
            language,
        )
    }

    // Too short: flag it and return to the field. Otherwise send in the background and map the
    // outcome onto the phase; a network failure reads as offline, anything else as failed.
    fun submit() {
        // Checks the raw draft, so a short text is rejected here before any network call.
        if (!canSendFeedback(text)) {
            problem = FeedbackProblem.TOO_SHORT
            focus.requestFocus()
            return
        }
        // Clears an earlier OFFLINE or FAILED message so it does not show next to the spinner.
        problem = null
        phase = FeedbackPhase.SENDING
        // The kind is captured before launch. Tapping another tile during the send cannot change
        // the kind that is sent, nor the thank-you copy.
        sentKind = chosen
        // Only one send runs at a time: the send button is enabled only in EDIT, and phase is
        // SENDING from here until the coroutine finishes.
        scope.launch {
            try {
                // Technical details go along only where the kind offers them and the box is ticked.
                send(text.trim(), sentKind, if (offersContext(sentKind) && withContext) context else null)
                text = ""
                phase = FeedbackPhase.SENT
                haptics.performHapticFeedback(HapticFeedbackType.Confirm)
            } catch (e: IOException) {
                problem = FeedbackProblem.OFFLINE
                phase = FeedbackPhase.EDIT
            } catch (e: Exception) {
                problem = FeedbackProblem.FAILED
                phase = FeedbackPhase.EDIT
            }
        }
    }

    // Status-bar padding applies to both branches. Only the form's bottom bar adds keyboard and
    // navigation padding; Thanks adds navigation padding itself.
    Column(Modifier.fillMaxSize().background(Night).statusBarsPadding()) {
        StackBackHeader(back, background = Night)
        // Closing the thanks view calls back, the same action as the header.
        if (phase == FeedbackPhase.SENT) Thanks(kind = sentKind, onClose = back)
        else {
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 24.dp),
            ) {
                Text(stringResource(R.string.feedback_page_heading), color = Ink, fontSize = 30.sp, style = MaterialTheme.typography.headlineMedium)
                Spacer(Modifier.height(24.dp))
                // The kinds as pick-one icon tiles.
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Each tile gets weight 1f, so the row splits its width evenly among the
                    // kinds.
                    for (k in FEEDBACK_KINDS) {
                        val selected = k == chosen
                        KindTile(
                            icon = kindIcon(k),
                            label = kindName(k),
                            selected = selected,
                            onClick = {
                                if (k != chosen) haptics.performHapticFeedback(HapticFeedbackType.SegmentTick)
                                chosen = k
                            },
                            modifier = Modifier.weight(1f),
                        )
                    }
                }

                Spacer(Modifier.height(22.dp))
                // The lead-in, placeholder and send label all follow chosen, so they update as
                // soon as a tile is tapped.
                Text(kindLabel(chosen), color = Ink, style = MaterialTheme.typography.titleSmall)
                Spacer(Modifier.height(8.dp))
                BrandField(
                    value = text,
                    onValueChange = {
                        text = it.take(FEEDBACK_MAX_TEXT)
                        if (problem == FeedbackProblem.TOO_SHORT && canSendFeedback(text)) problem = null
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focus),
                    placeholder = { Text(kindPlaceholder(chosen)) },
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                    minLines = 6,
                )
                Row(
                    modifier = Modifier.padding(top = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Icon(Icons.Outlined.MailOutline, contentDescription = null, modifier = Modifier.size(16.dp), tint = Muted)
                    Text(stringResource(R.string.feedback_form_account), color = Muted, style = MaterialTheme.typography.bodySmall)
                }

                // "Add technical details", shown only for kinds that offer it.
                AnimatedVisibility(visible = offersContext(chosen)) {
                    Column(Modifier.padding(top = 14.dp)) {
                        Row(
                            modifier = Modifier
                                .clip(RoundedCornerShape(10.dp))
                                .clickable { withContext = !withContext }
                                .padding(end = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Checkbox(
                                checked = withContext,
                                onCheckedChange = { withContext = it },
                                // Tinted with the brand accent instead of the default primary.
                                colors = CheckboxDefaults.colors(checkedColor = Sun, checkmarkColor = OnCta),
                            )
                            Text(stringResource(R.string.feedback_form_context_label), color = Ink, style = MaterialTheme.typography.bodyMedium)
                        }
                        Text(
                            stringResource(R.string.feedback_form_context_show),
                            modifier = Modifier
                                .padding(start = 12.dp)
                                .clickable { showContext = !showContext }
                                .padding(vertical = 6.dp),
                            color = Muted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Previews the same map that submit attaches, so the user sees exactly
                        // what would be sent.
                        AnimatedVisibility(visible = showContext) { FeedbackContextRows(context) }
                    }
                }

                problem?.let {
                    // Covers every FeedbackProblem value without an else. A new value would need
                    // its own message here.
                    val msg = when (it) {
                        FeedbackProblem.TOO_SHORT -> stringResource(R.string.feedback_form_too_short)
                        FeedbackProblem.OFFLINE -> stringResource(R.string.feedback_form_offline)
                        FeedbackProblem.FAILED -> stringResource(R.string.feedback_form_failed)
                    }
                    Text(msg, modifier = Modifier.padding(top = 14.dp), color = Danger, style = MaterialTheme.typography.bodySmall)
                }
                Spacer(Modifier.height(24.dp))
            }
            // Sits outside the scrolling column, so the send button stays pinned below the form
            // while the text scrolls.
            Box(
                Modifier
                    .fillMaxWidth()
                    // the send button must not hide under the keyboard
                    .imePadding()
                    .navigationBarsPadding()
                    .padding(horizontal = 24.dp, vertical = 12.dp),
            ) {
                // The button is disabled during SENDING. SENT never reaches here, because the form
                // is replaced by Thanks.
                PrimaryButton(onClick = ::submit, modifier = Modifier.fillMaxWidth(), enabled = phase == FeedbackPhase.EDIT) {
                    // Takes the button's content color, so the spinner matches the label it
                    // replaces.
                    if (phase == FeedbackPhase.SENDING) CircularProgressIndicator(Modifier.size(18.dp), color = LocalContentColor.current, strokeWidth = 2.dp)
                    else Text(kindSend(chosen), color = LocalContentColor.current, style = MaterialTheme.typography.labelLarge)
                }
            }
        }
    }
}

/** A pick-one intent tile: tinted accent fill and a brand-colored seam when selected, the plain
 *  surface with a faint seam otherwise. */
@Composable
private fun KindTile(icon: ImageVector, label: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // One shape is shared by the clip and the border, so the tinted fill and the seam follow the
    // same corners.
    val shape = RoundedCornerShape(14.dp)
    Column(
        modifier = modifier
            .clip(shape)
            .background(if (selected) Sun.copy(alpha = 0.14f) else NightSurface)
            .border(1.dp, if (selected) Sun else Ink.copy(alpha = 0.10f), shape)
            .selectable(selected = selected, role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The icon has no description because the label below already names the tile.
        Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = if (selected) Sun else Muted)
        Text(label, color = if (selected) Ink else Muted, style = MaterialTheme.typography.labelMedium, textAlign = TextAlign.Center, maxLines = 2)
    }
}

/**
 * Confirmation view shown after a successful send, with a tinted check mark, a heading and body
 * chosen by kind, and a done button.
 */
@Composable
private fun Thanks(kind: String, onClose: () -> Unit) {
    Column(
        Modifier.fillMaxSize().navigationBarsPadding().padding(horizontal = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Box(
            Modifier.size(64.dp).clip(CircleShape).background(Success.copy(alpha = 0.16f)),
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.Outlined.Check, contentDescription = null, modifier = Modifier.size(30.dp), tint = Success) }
        Spacer(Modifier.height(18.dp))
        // Each kind closes with its own heading; a question gets the answer line below.
        val heading = when (kind) {
            "bug" -> R.string.feedback_thanks_bug
            "idea" -> R.string.feedback_thanks_idea
            else -> R.string.feedback_thanks_question
        }
        // Unknown kinds share the question heading.
        Text(stringResource(heading), color = Ink, style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(8.dp))
        // Only the exact "question" gets the answer line. Another unknown kind, such as "x", gets
        // the question heading but the arrived body.
        val body = if (kind == "question") R.string.feedback_thanks_answer else R.string.feedback_thanks_arrived
        Text(stringResource(body), color = Muted, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(28.dp))
        // The button reuses the shared done label and leaves through onClose.
        PrimaryButton(onClick = onClose) { Text(stringResource(R.string.record_components_done)) }
    }
}

/**
 * Any unrecognised kind gets the help icon, matching the question fallback in the string helpers
 * below.
 */
private fun kindIcon(kind: String): ImageVector = when (kind) {
    "bug" -> Icons.Outlined.BugReport
    "idea" -> Icons.Outlined.Lightbulb
    else -> Icons.AutoMirrored.Outlined.HelpOutline
}

/**
 * Short tile caption for each kind.
 */
@Composable
private fun kindName(kind: String): String = stringResource(
    when (kind) {
        "bug" -> R.string.feedback_kind_bug
        "idea" -> R.string.feedback_kind_idea
        else -> R.string.feedback_kind_question
    },
)

/**
 * Lead-in shown above the text field.
 */
@Composable
private fun kindLabel(kind: String): String = stringResource(
    when (kind) {
        "bug" -> R.string.feedback_form_bug_label
        "idea" -> R.string.feedback_form_idea_label
        else -> R.string.feedback_form_question_label
    },
)

/**
 * The question fallback uses the account variant of the placeholder, in line with the account note
 * shown under the field.
 */
@Composable
private fun kindPlaceholder(kind: String): String = stringResource(
    when (kind) {
        "bug" -> R.string.feedback_form_bug_placeholder
        "idea" -> R.string.feedback_form_idea_placeholder
        else -> R.string.feedback_form_question_placeholder_account
    },
)

/**
 * Label of the send button, which the spinner replaces while a send is running.
 */
@Composable
private fun kindSend(kind: String): String = stringResource(
    when (kind) {
        "bug" -> R.string.feedback_form_bug_send
        "idea" -> R.string.feedback_form_idea_send
        else -> R.string.feedback_form_question_send
    },
)

/** Display name of a technical-details key; anything unknown reads as the language line. */
@Composable
internal fun contextName(key: String): String = stringResource(
    when (key) {
        "device" -> R.string.feedback_context_device
        "androidVersion" -> R.string.feedback_context_android
        "appVersion" -> R.string.feedback_context_app_version
        else -> R.string.feedback_context_language
    },
)
