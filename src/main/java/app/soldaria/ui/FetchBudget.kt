package app.soldaria.ui

/** Separate time budgets for connecting and for reading. */
data class FetchBudget(val connect: Long, val read: Long)
