/*
 * Carries UI text as data, so view models can hold it without a Context, and resolves it to a
 * string at display time; userMessage maps errors to such text.
 */
package app.soldaria.ui

import android.content.Context
import androidx.annotation.PluralsRes
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import app.soldaria.R
import app.soldaria.upload.ApiError
import java.io.IOException

/** Text für die Oberfläche: wörtlich, aus einer String- oder einer Plural-Ressource. */
sealed interface UiText {
    data class Raw(val text: String) : UiText
    data class Res(@StringRes val resId: Int, val args: List<String>) : UiText
    data class Plural(@PluralsRes val resId: Int, val count: Int) : UiText

    companion object {
        /**
         * Shortcut for a string resource without format arguments.
         */
        fun of(@StringRes resId: Int): UiText = Res(resId, emptyList())
    }
}

/**
 * Res passes its args as format arguments, in order.
 */
fun UiText.resolve(context: Context): String = when (this) {
    is UiText.Raw -> text
    is UiText.Res -> context.getString(resId, *args.toTypedArray())
    // The count is also the format argument, as in "%d photos".
    is UiText.Plural -> context.resources.getQuantityString(resId, count, count)
}

@Composable
fun UiText.resolve(): String = resolve(LocalContext.current)

/**
 * Has the same JVM signature as the extension above, hence the separate JvmName.
 */
@Composable
@JvmName("resolveText")
fun resolve(text: UiText): String = text.resolve()

/**
 * Meldung zu einem Fehler: der Text des Servers, der Offline-Hinweis oder [fallback].
 */
fun userMessage(error: Throwable, @StringRes fallback: Int): UiText = when {
    // A non-blank server detail comes first; a blank detail falls through to the offline check and
    // then to fallback.
    error is ApiError && error.detail.isNotBlank() -> UiText.Raw(error.detail)
    error is IOException -> UiText.of(R.string.record_error_offline)
    else -> UiText.of(fallback)
}

/**
 * The separate JvmName keeps this extension apart from the top-level function with the same JVM
 * signature.
 */
@JvmName("userMessageOf")
fun Throwable.userMessage(@StringRes fallback: Int): UiText = userMessage(this, fallback)
