package app.soldaria.ui

import android.app.LocaleManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList
import app.soldaria.SoldariaApp
import app.soldaria.R
import java.util.Locale

/**
 * A [Context] whose configuration carries [language] (a BCP-47 tag). The tag's locale is also
 * installed as the default [LocaleList]. A blank/absent [language] returns [base] unchanged.
 */
fun localizedContext(base: Context, language: String?): Context {
    if (language.isNullOrBlank()) return base
    val locale = Locale.forLanguageTag(language)
    val list = LocaleList(locale)
    // The default is process-wide, so formatting outside this context follows the same language
    // too.
    LocaleList.setDefault(list)
    return base.createConfigurationContext(
        Configuration(base.resources.configuration).apply {
            setLocales(list)
            // a tag can carry a right-to-left layout direction
            setLayoutDirection(locale)
        },
    )
}

/**
 * Mirrors [language] into the system's per-app locale setting ([LocaleManager.applicationLocales]);
 * a blank/absent [language] clears it. No-op below API 33, without a [LocaleManager], and when
 * the locales are already equal.
 */
fun syncSystemLocale(context: Context, language: String?) {
    // LocaleManager exists only from API 33, so older devices keep just the in-app override.
    if (Build.VERSION.SDK_INT < 33) return
    val manager = context.getSystemService(LocaleManager::class.java) ?: return
    val wanted = if (language.isNullOrBlank()) LocaleList.getEmptyLocaleList()
        else LocaleList.forLanguageTags(language)
    // Writing applicationLocales can recreate running activities, so an equal list is not written
    // again.
    if (manager.applicationLocales != wanted) manager.applicationLocales = wanted
}

/** The UI language: the last account's language resolved through [webLanguage] against the
 * `shared_language_tag` resource. */
fun SoldariaApp.uiLanguage(): String =
    webLanguage(settings.lastAccount.language, getString(R.string.shared_language_tag))
