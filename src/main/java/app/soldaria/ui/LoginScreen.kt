/*
 * Renders an email and password login form driven by the view model's state flow. The typed email
 * and password live in local saveable state, and submitting passes the trimmed email and the
 * untouched password to the view model's login. A Loading state locks both fields and the button
 * and shows a spinner inside it, while a Failed state adds its message under the button. Back
 * navigation and the forgot-password action are handed to the caller's callbacks.
 */
package app.soldaria.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import app.soldaria.R

/** Email+password login; failures are shown as inline text below the button. */
@Composable
fun LoginScreen(
    viewModel: SettingsViewModel,
    onBack: (() -> Unit)? = null,
    onForgotPassword: () -> Unit = {},
) {
    // Each new value from the view model's state recomposes the screen, and both the loading flag
    // and the failure text below are derived from it.
    val state by viewModel.state.collectAsState()
    // rememberSaveable keeps the typed text across configuration changes, so a rotation does not
    // clear the form.
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    // This single flag disables both fields and the submit button, so another login cannot be sent
    // while the state is Loading.
    val loading = state is SettingsViewModel.State.Loading
    Column(
        Modifier
            .fillMaxSize()
            .background(Night)
            .statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
    ) {
        // The header appears only when a back callback is supplied; with the default null, the
        // form starts directly under the status bar padding.
        if (onBack != null) {
            StackBackHeader(onBack, title = stringResource(R.string.record_login_title), background = Night)
        }
        // Logo + claim above the fields, form centred, forgot-password entry
        // below the primary button.
        Column(
            Modifier
                .fillMaxSize()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            Spacer(Modifier.height(32.dp))
            WordMark(brandSize = 32.dp)
            Spacer(Modifier.height(22.dp))
            Text(
                stringResource(R.string.record_login_claim),
                     color = Ink, style = MaterialTheme.typography.headlineSmall,
            )
            Spacer(Modifier.height(34.dp))
            BrandField(
                value = email,
                onValueChange = { email = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.record_login_email)) },
                enabled = !loading,
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            )
            Spacer(Modifier.height(12.dp))
            BrandField(
                value = password,
                onValueChange = { password = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.record_login_password)) },
                enabled = !loading,
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            )
            Spacer(Modifier.height(20.dp))
            // isNotBlank rejects whitespace-only input, so an email of "   " keeps the button
            // disabled even though the field is not empty.
            val enabled = !loading && email.isNotBlank() && password.isNotBlank()
            // Only the email is trimmed before the call; the password is sent exactly as typed, so
            // its leading or trailing spaces are kept.
            PrimaryButton(
                onClick = { viewModel.login(email.trim(), password) },
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled,
            ) {
                // The spinner sits before the label in the same button content and takes the
                // button's current content color, so it matches the label in any button state.
                if (loading) {
                    CircularProgressIndicator(
                        Modifier.padding(end = 8.dp).size(16.dp),
                        color = LocalContentColor.current, strokeWidth = 2.dp,
                    )
                }
                ButtonLabel(stringResource(R.string.record_login_submit))
            }
            // The safe cast gives null for every state other than Failed, so the error text
            // disappears as soon as the state moves on, for example to Loading on a retry.
            val failed = state as? SettingsViewModel.State.Failed
            if (failed != null) {
                Spacer(Modifier.height(12.dp))
                Text(resolve(failed.message), color = Danger, style = MaterialTheme.typography.bodyMedium)
            }
            Spacer(Modifier.height(18.dp))
            // Unlike the fields and the submit button, this action is not tied to the loading flag
            // and stays clickable during a login.
            TertiaryButton(
                text = stringResource(R.string.record_login_forgot),
                onClick = onForgotPassword,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(32.dp))
        }
    }
}
