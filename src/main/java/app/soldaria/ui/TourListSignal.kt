package app.soldaria.ui

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Передаёт сигнал об изменении списка записей между экранами.
 * Значение `true` означает, что изменился только внешний вид ([appearanceChanged]).
 */
object TourListSignal {

  /** Без повтора; до четырёх событий в буфере, при переполнении старые отбрасываются. */
  private val intern = MutableSharedFlow<Boolean>(
    extraBufferCapacity = 4,
    onBufferOverflow = BufferOverflow.DROP_OLDEST,
  )

  val changes: SharedFlow<Boolean> = intern

  /** Изменились сами записи. */
  fun changed() {
    // tryEmit never fails here, because a full buffer drops its oldest event. With no collector
    // subscribed, the event is lost, since nothing is replayed.
    intern.tryEmit(false)
  }

  /** Изменился только внешний вид списка. */
  fun appearanceChanged() {
    intern.tryEmit(true)
  }
}
