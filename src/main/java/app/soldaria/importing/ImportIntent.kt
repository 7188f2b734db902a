/*
 * Holds at most one pending import wish; request overwrites any earlier wish, and clear resets it
 * to null.
 */
package app.soldaria.importing

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object ImportIntent {
  private val intern = MutableStateFlow<ImportWish?>(null)
  /**
   * Read-only view whose collectors see only the latest wish.
   */
  val pending: StateFlow<ImportWish?> = intern

  fun request(wish: ImportWish) {
    intern.value = wish
  }

  fun clear() {
    intern.value = null
  }
}
