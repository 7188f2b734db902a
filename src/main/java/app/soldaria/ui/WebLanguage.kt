package app.soldaria.ui

// Sprache der Website: die Kontosprache, sonst die App-Sprache, sofern die Website sie anbietet; sonst `de`.
fun webLanguage(accountLanguage: String?, appLanguage: String): String =
    accountLanguage?.takeIf { it in SITE_LANGUAGES }
        ?: appLanguage.takeIf { it in SITE_LANGUAGES }
        ?: "de"

// Sprachen, in denen die Website vorliegt.
private val SITE_LANGUAGES = setOf("de", "en")
