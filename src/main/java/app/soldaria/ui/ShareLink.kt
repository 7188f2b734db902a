package app.soldaria.ui

/** Default site that share links point at. */
private const val PROD_SERVER = "https://tours.example"

/** Whether the Share tab is enabled. */
const val GALLERY_AVAILABLE = true

/** Absolute shareable web link for a tour on the given site. */
fun shareLink(serverTourId: String, basis: String = PROD_SERVER): String =
    "${basis.trimEnd('/')}/tour/$serverTourId"
