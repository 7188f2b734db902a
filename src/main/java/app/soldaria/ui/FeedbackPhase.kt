/*
 * The three phases of a feedback form: editing, sending and sent.
 */
package app.soldaria.ui

internal enum class FeedbackPhase { EDIT, SENDING, SENT }
