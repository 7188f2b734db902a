package app.soldaria.ui

/** How a group of options behaves: pick one, pick many, or run an action. */
enum class SheetChoice { SINGLE, MULTI, ACTION }
