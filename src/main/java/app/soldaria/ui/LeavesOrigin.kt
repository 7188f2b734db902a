/*
 * Declares a module-internal exception that carries no message or cause.
 */
package app.soldaria.ui

internal class LeavesOrigin : Exception()
