/*
 * Builds the sign-up form and sends its values to SignupViewModel. Two flows from the view model
 * drive the screen: the overall state controls the loading and failure display, and the code state
 * picks the note under the access-code field. The field text lives in local saveable state. The
 * password is re-scored whenever the password or email changes, and that score both gates the
 * submit button and feeds StrengthBar and its hint. Submitting passes the field values, the
 * language and the onRegistered callback to register; the view model decides when that callback
 * runs.
 */
package app.soldaria.ui

import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import app.soldaria.R

/**
 * Registration screen: access code, email and password behind one button.
 *
 * The code is checked through [SignupViewModel.checkCode] when the field loses focus after having
 * been focused. The password is scored on the device ([scorePassword]).
 */
@Composable
fun RegisterScreen(
    viewModel: SignupViewModel,
    language: String,
    onBack: () -> Unit,
    onRegistered: () -> Unit,
    onOpenPrivacy: () -> Unit,
    onOpenWaitlist: () -> Unit,
) {
    val state by viewModel.state.collectAsState()
    val codeState by viewModel.code.collectAsState()
    // rememberSaveable keeps the typed values across configuration changes and process recreation.
    // The codeTouched flag below uses plain remember, so it starts over as false after recreation.
    var code by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var visible by rememberSaveable { mutableStateOf(false) }
    // Once touched and left again, the code gets checked.
    var codeTouched by remember { mutableStateOf(false) }

    // While a request is in flight, every input field is disabled and the submit button is locked
    // through ready.
    val loading = state is SignupViewModel.State.Loading
    // Scored against the account's email too.
    val assessment = remember(password, email) { scorePassword(password, listOf(email)) }
    // Only a Bad code blocks submission. An Untested or Checking code still lets the button
    // enable, so a user with a valid email and an acceptable password can submit before any code
    // check has finished.
    val ready = email.isNotBlank() && assessment.acceptable &&
        codeState !is SignupViewModel.CodeState.Bad && !loading

    Column(
        Modifier.fillMaxSize().background(Night).statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
    ) {
        // The header and the outer column share the Night background. Only the inner column
        // scrolls, so the header stays fixed.
        StackBackHeader(onBack = onBack, title = stringResource(R.string.record_register_title), background = Night)

        // imePadding keeps the lower fields reachable above the soft keyboard. verticalScroll lets
        // the whole form scroll on short screens.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .imePadding().navigationBarsPadding().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Spacer(Modifier.height(8.dp))

            BrandField(
                value = code,
                onValueChange = { code = it },
                label = { Text(stringResource(R.string.record_register_code)) },
                enabled = !loading,
                singleLine = true,
                modifier = Modifier.fillMaxWidth().onFocusChanged {
                    // The first time the field gains focus, it is marked touched; every later loss
                    // of focus checks the current code. The unfocused callback that Compose sends
                    // when the field first appears does nothing, because codeTouched is still
                    // false then.
                    if (it.isFocused) codeTouched = true
                    else if (codeTouched) viewModel.checkCode(code)
                },
            )
            Spacer(Modifier.height(6.dp))

            // Each code state has exactly one note: the view model's message in Danger, a
            // confirmation in Success, an ellipsis in Muted while checking, or a neutral hint in
            // Muted before any check.
            when (val c = codeState) {
                is SignupViewModel.CodeState.Bad -> FieldNote(c.message.resolve(), Danger)
                SignupViewModel.CodeState.Ok -> FieldNote(stringResource(R.string.record_register_code_ok), Success)
                SignupViewModel.CodeState.Checking -> FieldNote("…", Muted)
                SignupViewModel.CodeState.Untested -> FieldNote(stringResource(R.string.record_register_code_hint), Muted)
            }

            Spacer(Modifier.height(14.dp))
            BrandField(
                value = email,
                onValueChange = { email = it },
                label = { Text(stringResource(R.string.record_login_email)) },
                enabled = !loading,
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(14.dp))

            // The Box stacks the eye toggle on top of the password field, pinned to its
            // centre-end, so the icon sits inside the field's trailing edge.
            Box(contentAlignment = Alignment.TopStart) {
                BrandField(
                    value = password,
                    onValueChange = { password = it },
                    label = { Text(stringResource(R.string.record_login_password)) },
                    enabled = !loading,
                    singleLine = true,
                    visualTransformation = if (visible) VisualTransformation.None
                        else PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    modifier = Modifier.fillMaxWidth(),
                )
                // Toggling visible swaps the transformation between masked and plain text. It also
                // swaps the icon and its content description, so screen readers announce the
                // action the tap will perform.
                IconButton(
                    onClick = { visible = !visible },
                    modifier = Modifier.align(Alignment.CenterEnd).padding(end = 4.dp),
                ) {
                    Icon(
                        if (visible) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                        if (visible) stringResource(R.string.record_register_password_hide)
                        else stringResource(R.string.record_register_password_show),
                        Modifier.size(20.dp),
                        tint = Muted,
                    )
                }
            }
            // No strength readout until something is in the field.
            if (password.isNotEmpty()) {
                Spacer(Modifier.height(10.dp))
                // The bar shows the same assessment that gates the button, so its colour and hint
                // match whether submission is allowed.
                StrengthBar(assessment)
            }

            Spacer(Modifier.height(24.dp))

            // The code is sent as typed, even if it was never checked.
            PrimaryButton(
                onClick = { viewModel.register(email, password, code, language, onRegistered) },
                modifier = Modifier.fillMaxWidth(),
                enabled = ready,
            ) {
                if (loading) {
                    // LocalContentColor makes the spinner take the button's content colour, so it
                    // matches the label next to it.
                    CircularProgressIndicator(
                        Modifier.padding(end = 8.dp).size(16.dp),
                        color = LocalContentColor.current,
                        strokeWidth = 2.dp,
                    )
                }
                ButtonLabel(stringResource(R.string.record_register_submit))
            }

            (state as? SignupViewModel.State.Failed)?.let { failed ->
                Spacer(Modifier.height(12.dp))
                // The error appears only while the state is Failed. It disappears once the view
                // model moves to another state.
                Text(
                    failed.message.resolve(),
                    color = Danger,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            Spacer(Modifier.height(14.dp))
            PrivacyNote(onOpenPrivacy)

            Spacer(Modifier.height(16.dp))
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center,
            ) {
                Text(
                    stringResource(R.string.record_register_waitlist_question),
                    color = Muted,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The waitlist link uses a fully rounded clip before clickable, so the press
                // ripple is pill-shaped. The padding after clickable widens the tap area beyond
                // the text.
                Spacer(Modifier.size(6.dp))
                // Text link to the waitlist.
                Text(
                    stringResource(R.string.record_register_waitlist),
                    color = Sun,
                    style = MaterialTheme.typography.labelLarge,
                    modifier = Modifier.clip(RoundedCornerShape(999.dp))
                        .clickable(onClick = onOpenWaitlist)
                        .padding(horizontal = 6.dp, vertical = 4.dp),
                )
            }

            Spacer(Modifier.height(28.dp))
        }
    }
}

/**
 * Privacy sentence with its link part underlined; tapping anywhere on it opens the privacy page.
 */
@Composable
private fun PrivacyNote(onOpen: () -> Unit) {
    val line = stringResource(R.string.record_register_privacy)
    val linkText = stringResource(R.string.record_register_privacy_link)
    // Underline exactly the link inside the sentence.
    val annotated = remember(line, linkText) {
        // indexOf returns -1 when the link text does not appear verbatim in the sentence. In that
        // case the sentence is shown without an underline, but it is still clickable. For example,
        // in "Read our privacy policy" with the link "privacy policy", start is 9 and the
        // underline covers indices 9 up to 23, exclusive.
        val start = line.indexOf(linkText)
        // Keying remember on both strings rebuilds the styled text when either resource changes,
        // such as after a locale switch.
        buildAnnotatedString {
            append(line)
            if (start >= 0) {
                addStyle(
                    SpanStyle(color = Ink, textDecoration = TextDecoration.Underline),
                    start,
                    start + linkText.length,
                )
            }
        }
    }
    // The click target is the whole full-width line, not only the underlined span.
    Text(
        annotated,
        color = Muted,
        style = MaterialTheme.typography.bodySmall,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(vertical = 6.dp),
    )
}

@Composable
private fun FieldNote(text: String, color: Color) {
    // Small text with a 4dp side inset, used for the status line under the code field.
    Text(text, color = color, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(horizontal = 4.dp))
}

@Composable
private fun StrengthBar(assessment: PasswordAssessment) {
    // Scores 0 and 1 are red, 2 is amber, and 3 or higher is green. The bar and the label share
    // this colour.
    val color = when {
        assessment.score <= 1 -> Danger
        assessment.score == 2 -> Warning
        else -> Success
    }
    Column {
        Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
            // Four equal-width segments are drawn, and the first score segments are filled. For
            // example, a score of 2 fills two amber segments and leaves two at 12% Ink. A score of
            // 0 fills none, and a score of 4 or more fills all four.
            repeat(4) { index ->
                Box(
                    Modifier.weight(1f).height(4.dp).clip(RoundedCornerShape(999.dp)).background(
                        if (index < assessment.score) color else Ink.copy(alpha = 0.12f),
                    ),
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(assessment.score.strengthLabel()), color = color, style = MaterialTheme.typography.labelMedium)
            // The hint row appears only when hintText returns text. weight(1f) gives the hint the
            // remaining width beside the label so it wraps instead of pushing past the edge.
            hintText(assessment)?.let {
                Spacer(Modifier.size(6.dp))
                Text(it, color = Muted, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
            }
        }
    }
}

/**
 * Scores 0 to 3 each get their own label. Every other value, including 4, falls through to the
 * strong label.
 */
private fun Int.strengthLabel(): Int = when (this) {
    0 -> R.string.record_password_unusable
    1 -> R.string.record_password_weak
    2 -> R.string.record_password_usable
    3 -> R.string.record_password_good
    else -> R.string.record_password_strong
}

/**
 * Composable because it reads string resources. NONE yields null, which hides the hint row in
 * StrengthBar.
 */
@Composable
private fun hintText(assessment: PasswordAssessment): String? = when (assessment.hint) {
    PasswordHint.NONE -> null
    // assessment.missing is passed as the plural count. For example, a missing value of 3 selects
    // the plural form for three characters.
    PasswordHint.MORE_CHARS ->
        UiText.Plural(R.plurals.record_password_more_chars, assessment.missing).resolve()
    PasswordHint.COMMON -> stringResource(R.string.record_password_hint_common)
    PasswordHint.REPETITION -> stringResource(R.string.record_password_hint_repetition)
    PasswordHint.SEQUENCE -> stringResource(R.string.record_password_hint_sequence)
    PasswordHint.PERSONAL -> stringResource(R.string.record_password_hint_personal)
    PasswordHint.LONGER -> stringResource(R.string.record_password_hint_longer)
    PasswordHint.ALMOST -> stringResource(R.string.record_password_hint_almost)
}
