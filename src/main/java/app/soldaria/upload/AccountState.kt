package app.soldaria.upload

/** Account snapshot with storage usage and profile. */
data class AccountState(
  val email: String,
  val name: String?,
  val verified: Boolean,
  val language: String?,
  val units: String?,
  val usedBytes: Long,
  val limitBytes: Long,
  val profile: ProfileState,
) {
  /** Fraction of quota used (0 when there's no limit). */
  val quotaFraction: Float get() = if (limitBytes > 0) (usedBytes.toDouble() / limitBytes).toFloat() else 0f
}
