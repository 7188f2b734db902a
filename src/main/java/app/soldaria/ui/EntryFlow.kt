package app.soldaria.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import app.soldaria.SoldariaApp
import app.soldaria.R
import app.soldaria.tracker.openInCustomTab
import app.soldaria.upload.Account

/**
 * Where the entry scene opens, from the saved session: loading while the
 * account is unknown, onboarding on a fresh install, the entry flow when
 * signed out or still in the mailbox / watch steps, and the app otherwise.
 */
fun startDestination(account: Account?, step: EntryStep): StartDestination = when {
    // Must come first: every later branch reads fields of account, so a missing session has to be
    // settled before any of them runs.
    account == null -> StartDestination.LOADING

    // An install that never finished onboarding and is signed out starts there.
    !account.onboardingDone && !account.loggedIn -> StartDestination.ONBOARDING

    // Reached only once onboarding is done, so a signed-out account that finished onboarding goes
    // to the entry flow whatever step was saved.
    !account.loggedIn -> StartDestination.ENTRY

    // The mailbox and watch steps are still part of the entry flow.
    step == EntryStep.MAILBOX || step == EntryStep.WATCH -> StartDestination.ENTRY

    else -> StartDestination.APP
}

/**
 * Whether the remembered wishes are dropped for this destination: true for
 * onboarding and the entry flow, false while loading or inside the app.
 */
fun dropsWishes(destination: StartDestination): Boolean = when (destination) {
    // Exhaustive over the enum with no else, so a new destination will not compile until it is
    // placed on one side here.
    StartDestination.ONBOARDING, StartDestination.ENTRY -> true
    StartDestination.LOADING, StartDestination.APP -> false
}

/**
 * The doors before the app: the door screen, then login, register, mailbox
 * and watch, chosen by [step].
 */
@Composable
fun EntryFlow(
    app: SoldariaApp,
    step: EntryStep,
    onStep: (EntryStep) -> Unit,
    onDone: () -> Unit,
    revoked: Boolean = false,
) {
    val context = LocalContext.current
    val factory = SoldariaViewModelFactory(app)
    // Created once at flow level and passed to register, mailbox and watch, so sign-up state
    // survives moving between those steps; viewModel returns the same instance for the same owner
    // and class.
    val signup: SignupViewModel = viewModel(factory = factory)

    // The language used for the web pages the flow opens.
    val lang = webLanguage(app.settings.lastAccount.language, stringResource(R.string.shared_language_tag))

    // Hardware back on the login or register page returns to the door page.
    BackHandler(enabled = step == EntryStep.LOGIN || step == EntryStep.REGISTER) {
        onStep(EntryStep.DOOR)
    }

    when (step) {
        EntryStep.DOOR -> DoorScreen(
            revoked = revoked,
            onRegister = { onStep(EntryStep.REGISTER) },
            onLogin = { onStep(EntryStep.LOGIN) },
            onBrowse = { openInCustomTab(context, "${app.serverUrl()}/$lang") },
        )

        EntryStep.LOGIN -> {
            val settings: SettingsViewModel = viewModel(factory = SoldariaViewModelFactory(app))
            LoginScreen(
                viewModel = settings,
                onBack = { onStep(EntryStep.DOOR) },
                onForgotPassword = { openInCustomTab(context, "${app.serverUrl()}/$lang/login#forgot") },
            )
        }

        EntryStep.REGISTER -> RegisterScreen(
            viewModel = signup,
            language = lang,
            onBack = { onStep(EntryStep.DOOR) },
            onRegistered = { onStep(EntryStep.MAILBOX) },
            onOpenPrivacy = { openInCustomTab(context, "${app.serverUrl()}/$lang/privacy?from=app") },
            onOpenWaitlist = { openInCustomTab(context, "${app.serverUrl()}/$lang/register#waitlist") },
        )

        EntryStep.MAILBOX -> {
            // The address shown is the one kept in the saved account.
            val email = app.settings.lastAccount.email.orEmpty()
            MailboxScreen(
                signup = signup,
                email = email,
                onEntered = { onStep(EntryStep.WATCH) },
                onWrongEmail = { onStep(EntryStep.REGISTER) },
            )
        }

        EntryStep.WATCH -> WatchScreen(
            viewModel = signup,
            onConnect = { url -> openInCustomTab(context, url) },
            onDone = onDone,
        )
    }
}

/**
 * The door screen: the word-mark over a dimmed backdrop, with register, login
 * and browse actions. When [revoked] is set, a notice is shown at the top and
 * login is the only primary action.
 */
@Composable
fun DoorScreen(
    revoked: Boolean,
    onRegister: () -> Unit,
    onLogin: () -> Unit,
    onBrowse: () -> Unit,
) {
    // Children paint in order: photo, then the dimming gradient, then the notice and the text
    // column on top. The gradient runs from 55% night at the top to solid night from 56% of the
    // height down, so on an 800dp screen nothing of the photo shows below 448dp.
    Box(Modifier.fillMaxSize().background(Night), contentAlignment = Alignment.TopStart) {
        // Backdrop photo, cropped to fill the screen.
        Image(
            painter = painterResource(R.drawable.door_backdrop),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // Dim the photo, darkening toward the bottom where the text sits.
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(
                    0f to Night.copy(alpha = 0.55f),
                    0.56f to Night,
                    1f to Night
                )
            )
        )

        // A revoked session gets a notice at the top.
        if (revoked) {
            // The status bar inset is applied before the 22dp and 20dp padding, so the notice
            // always sits below the status bar.
            RevokedNotice(
                Modifier.align(Alignment.TopCenter).statusBarsPadding()
                    .padding(horizontal = 22.dp, vertical = 20.dp)
            )
        }

        // Pinned to the bottom and raised above the navigation bar, so the stack grows upward as
        // the texts get longer.
        Column(
            modifier = Modifier.align(Alignment.BottomStart)
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 22.dp, vertical = 26.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            WordMark(brandSize = 30.dp)
            Spacer(Modifier.height(18.dp))
            Text(
                stringResource(if (revoked) R.string.record_door_again_title else R.string.record_door_title),
                color = Ink,
                style = MaterialTheme.typography.headlineSmall,
            )
            Spacer(Modifier.height(10.dp))
            Text(
                stringResource(if (revoked) R.string.record_door_again_text else R.string.record_door_text),
                color = Muted,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(26.dp))
            // When revoked, register and the secondary login button are hidden and login again
            // takes the primary slot.
            if (revoked) {
                // Logging in again is the only primary action; browsing stays below.
                PrimaryButton(
                    onClick = onLogin,
                    modifier = Modifier.fillMaxWidth(),
                    inhalt = { Text(stringResource(R.string.record_door_login)) },
                )
            } else {
                PrimaryButton(
                    onClick = onRegister,
                    modifier = Modifier.fillMaxWidth(),
                    inhalt = { Text(stringResource(R.string.record_door_register)) },
                )
                Spacer(Modifier.height(10.dp))
                SecondaryButton(
                    stringResource(R.string.record_door_login),
                    onLogin,
                    Modifier.fillMaxWidth()
                )
            }
            // Browse is shown in both states.
            Spacer(Modifier.height(10.dp))
            TertiaryButton(
                stringResource(R.string.record_door_browse),
                onBrowse,
                Modifier.fillMaxWidth()
            )
        }
    }
}

/** Centered notice that the session was revoked. */
@Composable
private fun RevokedNotice(modifier: Modifier = Modifier) {
    Text(
        stringResource(R.string.record_login_revoked_title),
        modifier = modifier.fillMaxWidth(),
        color = Muted,
        style = MaterialTheme.typography.labelMedium,
        textAlign = TextAlign.Center,
    )
}

/** The door's second call to action: a quiet pill on the night. */
@Composable
fun SecondaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The pill clip comes before the background and the clickable, so both the tint and the press
    // ripple stay inside the rounded shape.
    Box(
        modifier = modifier
            .height(52.dp)
            .clip(Pill)
            .background(Ink.copy(alpha = 0.06f))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Text(text, color = Ink, style = MaterialTheme.typography.labelLarge) }
}

/** The door's third call to action: a borderless pill with muted text. */
@Composable
fun TertiaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // There is no fill here; the clip only bounds the ripple to the pill. It is 6dp shorter than
    // the secondary button.
    Box(
        modifier = modifier
            .height(46.dp)
            .clip(Pill)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = Muted, style = MaterialTheme.typography.labelMedium, textAlign = TextAlign.Center)
    }
}

/** Label text for a filled button, in the current content color. */
@Composable
fun ButtonLabel(text: String) =
    Text(text = text, color = LocalContentColor.current, style = MaterialTheme.typography.labelLarge)
