/*
 * Maps three visibility levels to stored keys and string resources, and decides which levels a
 * user may choose.
 */
package app.soldaria.ui

import androidx.annotation.StringRes
import app.soldaria.R

/**
 * Sichtbarkeit einer Aufnahme in drei Stufen.
 */
enum class Visibility(val key: String, @param:StringRes val labelRes: Int, @param:StringRes val explanationRes: Int) {
    /**
     * key is the exact string that fromKey matches against.
     */
    PRIVATE("private", R.string.domain_visibility_private, R.string.record_share_private_hint),
    UNLISTED("unlisted", R.string.domain_visibility_unlisted, R.string.record_share_unlisted_hint),
    PUBLIC("public", R.string.domain_visibility_public, R.string.record_share_public_hint);

    companion object {
        /**
         * Matching is exact, so null, unknown or differently cased keys fall back to PRIVATE; for
         * example, fromKey("PUBLIC") yields PRIVATE.
         */
        fun fromKey(key: String?): Visibility = entries.firstOrNull { it.key == key } ?: PRIVATE

        /**
         * Galerie-Sichtbarkeit ("public") ist nur waehlbar, wenn die
         * Galerie verfuegbar ist.
         */
        fun selectable(galerieVerfuegbar: Boolean): List<Visibility> =
            if (galerieVerfuegbar) entries.toList() else listOf(PRIVATE, UNLISTED)
    }
}
