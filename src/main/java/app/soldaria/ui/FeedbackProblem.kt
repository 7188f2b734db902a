package app.soldaria.ui

/**
 * Reasons feedback is not sent: too short, offline, or failed.
 */
private enum class FeedbackProblem { TOO_SHORT, OFFLINE, FAILED }
