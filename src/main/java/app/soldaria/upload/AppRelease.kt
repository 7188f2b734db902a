package app.soldaria.upload

/** Neueste veroeffentlichte App-Version laut Server. */
data class AppRelease(val versionCode: Long)
