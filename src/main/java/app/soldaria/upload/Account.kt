package app.soldaria.upload

/**
 * Stored auth tokens. The app counts as logged in when [apiToken] is present.
 * [webSessionToken] is an opaque token that is stored alongside it.
 */
data class Account(
  val serverUrl: String,
  val apiToken: String?,
  val email: String?,
  val autoPhotos: Boolean = false,
  // Chosen language code; null when none has been chosen yet.
  val language: String? = null,
  // Chosen distance units; null when none has been chosen yet.
  val units: String? = null,
  // Set when a once-valid token is no longer accepted. Not the same as "is registration
  // complete" - check [loggedIn].
  val tokenRevoked: Boolean = false,
  // True once the first-run onboarding screen was got past.
  val onboardingDone: Boolean = false,
  // Opaque session token, stored on its own. Not "registration complete" on its own - see [loggedIn].
  val webSessionToken: String? = null,
) {
  // Logged in means an API token is present; [tokenRevoked] and [webSessionToken] are not consulted.
  val loggedIn: Boolean get() = apiToken != null
}
