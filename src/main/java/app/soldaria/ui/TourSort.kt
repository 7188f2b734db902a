package app.soldaria.ui

/** Порядок списка записей. */
enum class TourSort {
  /**
   * Entry order sets the sheet order, and names serve as option ids.
   */
  NEWEST,
  OLDEST,
  LONGEST,
  TITLE,
}
