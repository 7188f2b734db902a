package app.soldaria.ui

import app.soldaria.SoldariaApp

/** Marks onboarding done in the settings. */
internal suspend fun completeOnboarding(
    app: SoldariaApp,
) {
    // Only this one flag is written; other settings are left unchanged.
    app.settings.markOnboardingDone()
}
