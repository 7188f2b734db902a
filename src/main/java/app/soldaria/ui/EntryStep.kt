package app.soldaria.ui

/** Steps of the entry flow. */
enum class EntryStep { DOOR, LOGIN, REGISTER, MAILBOX, WATCH }
