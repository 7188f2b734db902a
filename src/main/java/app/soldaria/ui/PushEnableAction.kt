package app.soldaria.ui

import app.soldaria.SoldariaApp
import app.soldaria.push.SoldariaPush
import kotlinx.coroutines.CoroutineScope

// Schaltet Push für die App über [SoldariaPush] ein.
class PushEnableAction(private val app: SoldariaApp) {
  /**
   * Failures thrown by SoldariaPush.enable reach the caller.
   */
  suspend operator fun invoke(scope: CoroutineScope) {
    SoldariaPush.enable(app)
  }
}
