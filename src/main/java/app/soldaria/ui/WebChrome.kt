/*
 * Bundles the header and footer heights with a skeleton shape, and query() emits the heights as
 * URL parameters that the WebCache key ignores.
 */
package app.soldaria.ui

import androidx.compose.ui.unit.Dp

data class WebChrome(val head: Dp, val foot: Dp?, val shape: WebSkeletonShape) {
    // Kopf- und Fußhöhe als Query-Anhang
    fun query(): String = "&head=${head.value.toInt()}" + (foot?.let { "&foot=${it.value.toInt()}" } ?: "")
}
