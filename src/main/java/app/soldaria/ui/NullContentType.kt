/*
 * Returns a lambda that ignores its argument and always yields null.
 */
package app.soldaria.ui

internal fun nullContentType() = { _: Any? -> null }
