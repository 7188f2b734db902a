/*
 * The three problems a feedback form can report: too short, offline, failed.
 */
package app.soldaria.ui

internal enum class FeedbackProblem { TOO_SHORT, OFFLINE, FAILED }
