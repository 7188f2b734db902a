/*
 * Second signup step. It shows the address the confirmation mail went to and moves on by itself
 * once SignupViewModel reports verified. Polling runs only while this screen is in composition,
 * because it is tied to a DisposableEffect. The resend button follows the view model's countdown,
 * loading state and resent flag. The user can also go back to correct the address or continue
 * without waiting.
 */
package app.soldaria.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.soldaria.R

/**
 * Mailbox step after registering: asks to confirm the mail sent to [email] and watches for the
 * confirmation, which moves on by itself ([onEntered]). Resend waits out [SignupViewModel.resendIn].
 */
@Composable
fun MailboxScreen(signup: SignupViewModel, email: String, onEntered: () -> Unit, onWrongEmail: () -> Unit) {
    val verified by signup.verified.collectAsState()
    val resendIn by signup.resendIn.collectAsState()
    val resent by signup.resent.collectAsState()
    val state by signup.state.collectAsState()
    // Polls only while this step is shown.
    DisposableEffect(signup) {
        // The effect is keyed on the view model, so watching restarts only when a different
        // SignupViewModel is passed in. Recomposition alone does not restart it.
        signup.watchVerification()
        onDispose { signup.stopWatching() }
    }
    // Keyed on verified, so onEntered runs when the value becomes true, not on every
    // recomposition.
    LaunchedEffect(verified) { if (verified) onEntered() }

    Column(
        Modifier.fillMaxSize().background(Night).statusBarsPadding().navigationBarsPadding()
            .padding(horizontal = 24.dp),
    ) {
        Spacer(Modifier.height(40.dp))
        Text(stringResource(R.string.record_verify_title), color = Ink, style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(10.dp))
        Text(stringResource(R.string.record_verify_text), color = Muted, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(6.dp))
        Text(stringResource(R.string.record_verify_mail, email), color = Ink, style = MaterialTheme.typography.bodyLarge)
        Spacer(Modifier.height(20.dp))
        InfoCard(stringResource(R.string.record_verify_wait_title), stringResource(R.string.record_verify_wait_text))
        // Weight 1f takes up the free height and pushes the messages and buttons to the bottom.
        Spacer(Modifier.weight(1f))
        if (resent) {
            Text(stringResource(R.string.record_verify_resend_sent), color = Success, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(8.dp))
        }
        (state as? SignupViewModel.State.Failed)?.let {
            Text(it.message.resolve(), color = Danger, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(8.dp))
        }
        // The button is enabled only when resendIn is 0 and no request is loading. While resendIn
        // is above 0, the label shows the remaining count, for example the wait text with 30.
        PrimaryButton(
            onClick = signup::resend,
            modifier = Modifier.fillMaxWidth(),
            enabled = resendIn == 0 && state !is SignupViewModel.State.Loading,
        ) {
            ButtonLabel(
                if (resendIn > 0) stringResource(R.string.record_verify_resend_wait, resendIn)
                else stringResource(R.string.record_verify_resend)
            )
        }
        Spacer(Modifier.height(10.dp))
        TertiaryButton(stringResource(R.string.record_verify_correct), onWrongEmail, Modifier.fillMaxWidth())
        // Continue calls the same onEntered as automatic verification, so the user can move on
        // before confirming.
        TertiaryButton(stringResource(R.string.record_verify_continue), onEntered, Modifier.fillMaxWidth())
        Spacer(Modifier.height(20.dp))
    }
}
