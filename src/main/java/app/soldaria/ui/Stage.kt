package app.soldaria.ui

import app.soldaria.R

/**
 * Die drei Stufen des Aufnahme-Onboardings mit Titel- und Text-Ressource.
 */
enum class Stage(val title: Int, val text: Int) {
    RESULT(R.string.record_onboarding_result_title, R.string.record_onboarding_result_text),
    RECORD(R.string.record_onboarding_record_title, R.string.record_onboarding_record_text),
    WATCH(R.string.record_onboarding_watch_title, R.string.record_onboarding_watch_text),
}
